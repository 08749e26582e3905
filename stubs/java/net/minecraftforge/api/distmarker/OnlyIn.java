// Stand-in for Forge 47's @OnlyIn: a marker; the stand-in host is the integrated client.
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {

    Dist value();
}
