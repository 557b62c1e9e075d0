// Stand-in for xUtils 2 (com.lidroid.xutils.view.annotation.event.OnClick): view ids whose click
// ViewUtils routes to the annotated method void m(View).
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    int[] value();
}
