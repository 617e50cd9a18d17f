/*
 * Single method, so lambdas or method references can supply std display names.
 */
package kd.bos.mc.version;

/**
 * 从补丁描述对象中取值的函数接口。
 */
@FunctionalInterface
public interface StdDisplayNameWrapper<T> {

    String getStdDisplayName(T t);
}
