/*
 * Base for UKey implementations built from one object that the constructor requires to be
 * non-null; getKey returns its String.valueOf form, and subclasses may override it.
 */
package com.norvinix.redis.key;

import com.norvinix.redis.UKey;

/**
 * 抽象UKey
 * 
 *
 */
public abstract class AbstractKey implements UKey {
	
	/**用这些对象生成key*/
	protected Object obj;
	
	public AbstractKey(Object obj){
		if(obj == null){
			throw new IllegalArgumentException("construct param obj is null");
		}
		this.obj = obj;
	}
	/**return the obj full string*/
	@Override
	public String getKey() {
		return obj == null?null:String.valueOf(obj);
	}
	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

}
