/*
 * Runtime-retained field annotation holding a view id, so reflection can read it to bind a field
 * to its view.
 */
package com.lanratec.smartsports.utils.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *@describle 绑定控件id
 */


@Retention(RetentionPolicy.RUNTIME) //声明在运行时可见
@Target(ElementType.FIELD)
public @interface Bind  {
    int value();
}
