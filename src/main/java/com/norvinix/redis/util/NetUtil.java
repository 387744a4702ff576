/*
 * Static helpers that list this host's non-loopback IPv4 addresses and return a request's client
 * IP.
 */
package com.norvinix.redis.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 网络工具
 *
 */
public class NetUtil {

	/**
	 * Only static methods, so no instances.
	 */
	private NetUtil(){}
	/**
	 * 本机所有非回环的IPv4地址，没有时为空列表
	 * @return
	 */
	public static final List<String> getAllLocalAddress(){
		List<String> result = new ArrayList<String>();
		try{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The null check covers a host that reports no network interfaces at all.
			while(interfaces != null && interfaces.hasMoreElements()){
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while(addresses.hasMoreElements()){
					InetAddress address = addresses.nextElement();
					if(address instanceof Inet4Address && !address.isLoopbackAddress()){
						result.add(address.getHostAddress());
					}
				}
			}
		}catch(SocketException e){
			// 读不到网卡时返回空列表
		}
		return result;
	}
	
	/**
	 * 当前请求的客户端IP
	 * @param request
	 * @return
	 */
	public static final String getCurrentRequestIP(HttpServletRequest request){
		// This is the immediate peer, so behind a proxy it is the proxy's address, not the
		// browser's.
		return request.getRemoteAddr();
	}
}
