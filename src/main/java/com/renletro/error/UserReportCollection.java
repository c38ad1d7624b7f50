/*
 * Keeps user reports keyed by name in insertion order and holds at most 500, so adding a 501st key
 * evicts the one inserted earliest. Every map operation locks the backing map. The Map methods and
 * the CollectsUserReports methods share that one store, so addUserReport and put(name, report) are
 * interchangeable when the key is the report's name.
 */
package com.renletro.error;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UserReportCollection implements CollectsUserReports, Map<String, UserReport>{

	public static final String XML_NAME = "user-reports";

	/**
	 * LinkedHashMap in insertion order whose removeEldestEntry runs after each put; once size
	 * exceeds limit, the oldest entry goes. Replacing an existing key keeps that key's original
	 * position. It locks itself, which is the same object the outer methods lock, and Java locks
	 * are reentrant.
	 */
	private class SizeLimitedMap <K, V> extends LinkedHashMap<K, V>{
		private static final long serialVersionUID = 1L;
		private int limit;
		
		public SizeLimitedMap(int limit){
			super();
			this.limit = limit;
		}
		
		protected boolean removeEldestEntry(Map.Entry<K,V> eldest){
			synchronized(this){
				return size() > this.limit;
			}
		}
	}
	
	private SizeLimitedMap<String, UserReport> storage;
	
	public UserReportCollection(){
		this.storage = new SizeLimitedMap<String, UserReport>(500);
	}
	
	@Override
	public CollectsUserReports addUserReport(UserReport report){
		synchronized(storage){
			storage.put(report.getName(), report);
		}
		return this;
	}

	@Override
	public Collection<UserReport> listUserReports(){
		return values();
	}

	@Override
	public CollectsUserReports removeUserReport(UserReport report){
		if(null != report)
			synchronized(storage){
				storage.remove(report.getName());
			}
		return this;
	}

	@Override
	public void clear(){
		synchronized(storage){
			storage.clear();
		}
	}

	@Override
	public boolean containsKey(Object k){
		synchronized(storage){
			return storage.containsKey(k);
		}
	}

	@Override
	public boolean containsValue(Object v){
		synchronized(storage){
			return storage.containsValue(v);
		}
	}

	@Override
	public Set<java.util.Map.Entry<String, UserReport>> entrySet(){
		synchronized(storage){
			return storage.entrySet();
		}
	}

	
	@Override
	public UserReport get(Object k){
		synchronized(storage){
			return storage.get(k);
		}
	}

	@Override
	public boolean isEmpty(){
		synchronized(storage){
			return storage.isEmpty();
		}
	}

	@Override
	public Set<String> keySet(){
		synchronized(storage){
			return storage.keySet();
		}
	}

	@Override
	public UserReport put(String k, UserReport v){
		synchronized(storage){
			return storage.put(k,  v);
		}
	}
	
	/**
	 * Keys by the report's own name, as addUserReport does, but returns the report it replaced.
	 */
	public UserReport put(UserReport v){
		synchronized(storage){
			return storage.put(v.getName(),  v);
		}
	}

	@Override
	public void putAll(Map<? extends String, ? extends UserReport> map){
		synchronized(storage){
			storage.putAll(map);
		}
	}

	@Override
	public UserReport remove(Object k){
		synchronized(storage){
			return storage.remove(k);
		}
	}

	@Override
	public int size(){
		synchronized(storage){
			return storage.size();
		}
	}

	@Override
	public Collection<UserReport> values(){
		synchronized(storage){
			return new ArrayList<UserReport>(storage.values());
		}
	}

}
