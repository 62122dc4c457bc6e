/*
 * Persists a plugin's configuration as a JPA entity keyed by name, with its implementation text
 * and its parameters stored as a JSON string. The parameters are held in two forms: the persisted
 * jsonParameters string, and a transient HashMap parsed from it on first read. A SHA-1 hex
 * checksum of implementation concatenated with jsonParameters is kept in a unique column. The
 * constructors, setImplementation and setJsonParameters recompute it, and getChecksum fills it in
 * when it is null.
 */
package com.raltarel.qp.core.plugins.domain;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginImplementationType;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.util.JsonUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.codec.digest.DigestUtils;
import org.hibernate.annotations.Type;

/**
 * JPA Persistence representation of plugin configurations.
 */
@Entity
@Table(name = "cm_plugins")
@Cacheable
public class PluginJpa implements Plugin,Serializable {					
		@Id
		@Column (name="name")
		String name;
		@Column (name="checksum",unique=true)
		String checksum;
		@Column (name="type")
		@Enumerated(EnumType.STRING)
		PluginType pluginType;		
		@Basic		
		@Lob	
		@Type(type="org.hibernate.type.MaterializedClobType")		
		@Column (name="implementation")
		String implementation;
		@Column (name="impl_type")
		@Enumerated(EnumType.STRING)
		PluginImplementationType implementationType;		
		
		 @Lob
		 @Type(type="org.hibernate.type.MaterializedClobType")		 
		 @Column(name="jsonParameters")	
		 private String jsonParameters;
		 
		 /**
		  * Not persisted. Once set, parameter reads use this map instead of jsonParameters.
		  */
		 @Transient
		 private HashMap<String,Object> parameterMap;
		 public PluginJpa() {
			 
		 }

		public PluginJpa(String name,PluginType pluginType, PluginImplementationType implementationType,String implementation) {
			super();
			this.name=name;
			this.pluginType = pluginType;
			this.implementation = implementation;
			this.implementationType = implementationType;
			// Serialising an empty map here fills jsonParameters before the checksum on the next
			// line reads it; a null part of the concatenation would be hashed as the text "null".
			setParameters(new HashMap<String,Object>());
			this.checksum=DigestUtils.shaHex(this.implementation + jsonParameters);
		}
		public PluginJpa(Plugin plugin) {
		 this(plugin.getName(),plugin.getPluginType(),plugin.getImplementationType(),plugin.getImplementation());
			
			// The delegated constructor hashed empty parameters, so the checksum is recomputed
			// once the plugin's own parameters have been serialised.
			if(plugin.getParameters() != null){
				this.setParameters(plugin.getParameters());
			}else{
			this.setParameters(new HashMap<String,Object>());
			}
		this.checksum=DigestUtils.shaHex(this.implementation + jsonParameters);
								
		}

		@Override
		public String getName() {
			return name;
		}
		
		public void setName(String name){
			this.name=name;
		}

		public String getChecksum() {
			// Lazily derives the checksum, for example after loading a row whose checksum column
			// is null.
			if(this.checksum == null){
				this.checksum=DigestUtils.shaHex(this.implementation + jsonParameters);
			}
			return checksum;
		}
		
		public void setChecksum(String checksum){
			this.checksum=checksum;
		}
		
		@Override
		public PluginType getPluginType() {
			return this.pluginType;
		}
		
		public void setPluginType(PluginType pluginType){
			this.pluginType=pluginType;
		}

		@Override
		public PluginImplementationType getImplementationType() {
			return implementationType;
		}		
		public void setImplementationType(PluginImplementationType implType){
			this.implementationType=implType;
		}
		
		@Override
		public String getImplementation() {
			return implementation;
		}
		/**
		 * Using this option to set implementationString
		 * it will also calculate and set a checksum.
		 * The checksum is calculated based on implementation string and the json encoded parameters
		 */
		public void setImplementation(String implementationString){
			this.implementation=implementationString;
			this.checksum=DigestUtils.shaHex(this.implementation + jsonParameters);
		}
	
		public String getJsonParameters() {
			return jsonParameters;
		}
		
		/**
		 * The cached parameterMap is not cleared, so a map already parsed or set keeps being
		 * returned by getParameters.
		 */
		public void setJsonParameters(String json){
			this.jsonParameters=json;
			this.checksum=DigestUtils.shaHex(this.implementation + jsonParameters);	
		}
	
		@Override
		public HashMap<String, Object> getParameters() {
			HashMap<String,Object> value=new HashMap<String,Object>();
			
			// Lookup order is the cached map, then parsed JSON, which is cached on the way. With
			// neither present, a fresh empty map is returned and not kept, so changes to it are
			// not saved.
			if(parameterMap != null){
				value=parameterMap;	
			}else if(jsonParameters != null){
				parameterMap = (HashMap<String,Object>) JsonUtil.convert(jsonParameters, Map.class);
				value=parameterMap;
			}
			 return value;
		}		

		/**
		 * Only jsonParameters is refreshed here. The stored checksum keeps its earlier value until
		 * a constructor, setImplementation or setJsonParameters recomputes it.
		 */
		public void setParameters(Map<String,Object> parameterMap){
			// A HashMap argument is kept by reference. Any other Map is copied entry by entry, and
			// a null argument fails in the copy loop.
			if(parameterMap instanceof HashMap){
				this.parameterMap=(HashMap<String,Object>)parameterMap;
			}else{
				this.parameterMap=new HashMap<String,Object>();
				for(String s:parameterMap.keySet()){
					this.parameterMap.put(s,parameterMap.get(s));
				}
			}
			this.jsonParameters = JsonUtil.convert(this.parameterMap);						
		}

		public Object getParameter(String id){
			Object value=null;
			if(parameterMap != null){
				value=parameterMap.get(id);
			}else if(jsonParameters != null){
				this.parameterMap=(HashMap<String,Object>) JsonUtil.convert(jsonParameters, Map.class);
				value=getParameter(id);				
			}
			return value;
		}
		
		public void setParameter(String id,Serializable value){
			// When no map is cached, a new empty map is started. Then the whole map is
			// re-serialised into jsonParameters.
			if(this.parameterMap == null){
				this.parameterMap=new HashMap<String,Object>();
			}
			this.parameterMap.put(id, value);
			this.jsonParameters = JsonUtil.convert(this.parameterMap);			
		}
		
		
}
