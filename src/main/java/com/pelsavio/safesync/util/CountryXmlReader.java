/*
 * Loads country names and their ids from the raw country XML resource into static fields: a
 * name-to-id map and a name list. getInstance stores the Context that XMLReader reads, so it must
 * run before XMLReader. getCountryIDMap and getCountryID only read what the last XMLReader call
 * built, and the map is null until then.
 */
package com.pelsavio.safesync.util;

import android.content.Context;

import com.pelsavio.safesync.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CountryXmlReader {
	
	private static CountryXmlReader mInstance = null;
	private static Context		  mContext = null;
	private static HashMap<String,String> mCountryIDMap = null;
	
	/**
	 * Country names in document order, emptied and refilled by each XMLReader call.
	 */
	public static ArrayList<String> s_Country = new ArrayList<String>();
	
	private CountryXmlReader(Context context){
		mContext = context;
	}
	
	/**
	 * Each call rebuilds both collections from scratch. Every option element gives its text
	 * attribute as the name and its value attribute as the id. A repeated name keeps its last id
	 * in the map but appears twice in s_Country. Parse errors are printed, and whatever was read
	 * so far is returned.
	 */
	public static HashMap<String,String> XMLReader(){

		InputStream mIs = mContext.getResources().openRawResource(R.raw.country);
		mCountryIDMap =  new HashMap<String, String>();
		mCountryIDMap.clear();
		s_Country.clear();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(mIs);
			Element root = document.getDocumentElement();
			NodeList items = root.getElementsByTagName("option");
				
			for (int i=0; i<items.getLength(); i++){
				Element country = (Element) items.item(i);
				String CountryName = country.getAttribute("text");
				String CountryID = country.getAttribute("value");
				mCountryIDMap.put(CountryName, CountryID);
				s_Country.add(CountryName);
			}
			mIs.close();
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return mCountryIDMap;
	}
	
	
	/**
	 * Only the first call's Context is kept; later contexts are ignored.
	 */
	public static CountryXmlReader getInstance(Context con){
		if (null == mInstance){
			mInstance = new CountryXmlReader(con);
		}
		return mInstance;
	}
	
	public HashMap<String,String> getCountryIDMap(){
		return mCountryIDMap;
	}
	
	public String getCountryID(String CountryName){
		return mCountryIDMap.get(CountryName);
	}

}
