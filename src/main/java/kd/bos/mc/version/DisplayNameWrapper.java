/*
 * Single method, so lambdas or method references can supply display names.
 */
package kd.bos.mc.version;

/**
 * 从补丁描述对象中取值的函数接口。
 */
@FunctionalInterface
public interface DisplayNameWrapper<T> {

    String getDisplayName(T t);
}
