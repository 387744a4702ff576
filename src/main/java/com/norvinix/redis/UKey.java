package com.norvinix.redis;

/**
 * 唯一Key的接口，每个对象都有一个唯一的Key。
 * 如 User、UserVehicle之类的实体对象。
 */
public interface UKey {
	String getKey();
}
