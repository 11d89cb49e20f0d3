/*
 * Holds the app's shared helpers: small text files in the cache directory, a text format for DMX
 * scenes, Wi-Fi and view lookups, asynchronous HTTP calls through one shared client, and
 * conversions between JSON text and lists and maps. Scenes are maps with keys nome and valordmx;
 * cenasToString and stringToCenas turn a list of them into one string and back, using dmxToString
 * and stringToDmx for the channel arrays. The static context must be set before setConfig or
 * getConfig run. Most errors are caught and printed, and an empty or partial result is returned.
 */
package br.com.valtelin.tudodmx;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * Used only by setConfig and getConfig to find the cache directory, so it must be assigned
	 * first; the system may clear that directory, so saved data can disappear.
	 */
	public static Context context;
	
	// Para gravar dados
	public static void setConfig(String arquivo, String content ) {
		try{
			// The file lives under the cache directory; an IOException is printed and the write is
			// dropped.
			File file   = new File(context.getCacheDir(), arquivo);
			if(file.isFile()){
				file.delete();
			}
		    FileOutputStream outputStream = new FileOutputStream(file);

		    outputStream.write(content.getBytes());
		    outputStream.close();
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when the file cannot be read, for example when it was never written.
	 */
	public static String getConfig(String arquivo) {

	StringBuffer datax = null;

	try {
	    // abrir o arquivo para somente leitura
	    File file   = new File(context.getCacheDir(), arquivo);
	   
	    BufferedReader input =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));
	       
	    String line;
	    datax = new StringBuffer();

	    // readLine drops line breaks, so text saved over several lines comes back joined on one
	    // line.
	    while ((line = input.readLine()) != null) {
	        datax.append(line);
	    }
	    input.close();
	} catch (IOException e) {
	    Log.e("IOException", arquivo+" "+e.getMessage());
	}
		if(datax==null)
			return "";
		else
			return datax.toString();
	}

	/**
	 * Writes null slots as empty fields, so {10, null, 255} becomes "10,,255".
	 */
	static String dmxToString(Integer[] valordmx){
		String string="";
		if(valordmx!=null){
			for(int i=0; i< valordmx.length; i++){
				if(valordmx[i]==null)
					string+=",";
				else
					string+=valordmx[i]+",";
			}
			// remover a ultima virgula
			string = string.substring(0, string.length()-1);
		}
		return string;
	}
	static Integer[] stringToDmx(String string){
		// Always 513 slots; slots past the text's last value stay null.
		Integer[] valores = new Integer[513];
		
		if(string.length()>0){
			// split drops trailing empty fields, so "10,," gives just ["10"], and the later slots
			// keep their null.
			String[] partes = string.split(",");
			for(int i=0; i<partes.length; i++){
				if(partes[i].equals("null")||partes[i].equals(""))
					valores[i] = null;
				else
					valores[i] = Integer.parseInt(partes[i]);
			}
			
		}
		return valores;
	}
	
	/**
	 * Each scene becomes name|channels followed by the literal ENTER, so a name holding "|" or
	 * "ENTER" will not read back the same.
	 */
	static String cenasToString(ArrayList<HashMap<String, Object>> cenas){
		String string="";
		for(int i=0; i<cenas.size(); i++){
			string+=cenas.get(i).get("nome")+"|";
			string+= dmxToString((Integer[]) cenas.get(i).get("valordmx"));
			string+="ENTER";
		}
		return string;
	}
	
	static ArrayList<HashMap<String, Object>> stringToCenas(String string){
		ArrayList<HashMap<String, Object>> dados = new  ArrayList<HashMap<String, Object>>();
		if(string.length()>0){
			String[] partes = string.split("ENTER");
			for(int i=0; i<partes.length; i++){
				// Pieces without "|" are skipped, which also absorbs an empty piece.
				if(partes[i].indexOf("|")>-1){
					HashMap<String, Object> cena = new HashMap<String, Object>();
					cena.put("nome", partes[i].substring(0,partes[i].indexOf("|")) );
					cena.put("valordmx", stringToDmx(partes[i].substring(partes[i].indexOf("|")+1)));
					dados.add(cena);
				}
			}
		}
		return dados;
	}
	/**
	 * Reads one scene written without the ENTER separator; text without "|" gives an empty map.
	 */
	static HashMap<String, Object> stringToCena(String string){
		HashMap<String, Object> dados = new HashMap<String, Object>();
		if(string.length()>0){
			if(string.indexOf("|")>-1){
				 
				dados.put("nome", string.substring(0,string.indexOf("|")));
				dados.put("valordmx", stringToDmx(string.substring(string.indexOf("|")+1)));
			}
		}
		return dados;
	}

	public static String getSSID(Context context){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String network_ssid = wifiInfo.getSSID();
		
		// Android reports a UTF-8 SSID wrapped in double quotes; removing them leaves the bare
		// network name.
		if(network_ssid.length()>0)
			network_ssid  = network_ssid.replace("\"", "");
		
		return network_ssid;
	}
	
	/**
	 * Drops everything from the first dot, so "12.7" gives 12 and "-3.5" gives -3; null gives 0.
	 */
	public static int parseInt(String i){
		if(i==null)
			return 0;
	    return Integer.parseInt(i.indexOf(".")>-1? i.substring(0,i.indexOf(".")):i);
	}

	/**
	 * findViewById on a ViewGroup searches the group and its descendants, so the walk stops at the
	 * first ancestor that contains the TextView.
	 */
	public static String getValorParent(ViewGroup v, int id){
		// sobe pelos elementos pai ate encontrar a view com o id
		while(v.findViewById(id)==null)
			v = (ViewGroup) v.getParent();
		
		if(v==null || v.findViewById(id)==null)
			return "";
		
		return ((TextView) v.findViewById(id)).getText().toString();
	}
	
	public static void exibirTeclado(){
		 
	}
	public static void ocultarTeclado(){
		 
	}
	
	/**
	 * One client is shared by every request. Each request gets its own HttpContext: the client's
	 * own context is not safe for requests running at once, as the three of setDMX and getDMX do.
	 */
	static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient cliente, HttpContext contexto, HttpUriRequest requisicao, String contentType, ResponseHandlerInterface callback, Context context) {
			// Wrapping the shared context gives each request its own attribute store, while
			// lookups of attributes it lacks still fall back to the parent.
			return super.newAsyncHttpRequest(cliente, new BasicHttpContext(contexto), requisicao, contentType, callback, context);
		}
	};
	
	public static void postData(String url){
		postData(url, null);
	}
	 
	/**
	 * Fire-and-forget: the handler ignores both success and failure.
	 */
	public static void postData(String url, HashMap<String, String> post ){
		postData(url, post, new AsyncHttpResponseHandler() {
	        @Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	        	
	        }
				
	        @Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	          
	        }
		});
	}
	public static void postData(String url, HashMap<String, String> post, AsyncHttpResponseHandler callback){
		RequestParams params = new RequestParams(post);
		client.post(url, params, callback); 
	}
	
	public static void getData(String url, HashMap<String, String> post, AsyncHttpResponseHandler callback){
		RequestParams params = new RequestParams(post);
		client.get(url, params, callback);
	}
	
	public static String byteToString(byte[] bytes){
		// A failed request may have no body.
		if(bytes==null)
			return "";
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Each element is printed back to text and parsed as an object; bad JSON stops the loop and
	 * returns the maps gathered so far.
	 */
	public static ArrayList<HashMap<String,Object>> convertJsonArray(String json){
		ArrayList<HashMap<String,Object>> retorno = new ArrayList<HashMap<String,Object>>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for(int i = 0; i< jsonArray.length(); i++){
				retorno.add(convertJsonObject(jsonArray.get(i).toString()));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			 
		}
		
		
		return retorno;
	}
	
	public static HashMap<String,Object> convertJsonObject(String json){
		HashMap<String,Object> retorno = new HashMap<String,Object>();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()){
			     String key = keys.next();
			     // Values are kept as text, so a nested array or object is stored as its JSON
			     // string.
			     retorno.put(key, jsonObject.get(key).toString()); 
			}
		} catch (JSONException e) {
			System.err.println("\njson: "+json+"\n");
			e.printStackTrace();
		}
		return retorno;
	}
	
	public static boolean parseBoolean(String status){ 
		// Only "1" or exactly "true" count as true; "TRUE" or "0" give false.
		return status.equals("1")||status.equals("true");
	}
	
	/**
	 * Tries each shape by casting and catching the failure: list, then map, then Integer[], then
	 * plain string concatenation.
	 */
	public static String arrayListToString(Object array){
		String retorno = "";
		
		try{
			for(int i = 0; i<((ArrayList<Object>) array).size(); i++){
				// Recursion lets nested lists and maps print inside; a list holding the map {n=5}
				// becomes [{"n":"5"}], since map values are put into the JSON object as strings.
				retorno += arrayListToString(  ( (ArrayList<Object>) array ).get(i))+",";
			}
			// On an empty list this throws, the map and Integer[] casts fail too, and the final
			// fallback appends the list's own text, "[]".
			retorno = retorno.substring(0, retorno.length()-1);
			retorno = "["+retorno+"]";
		} catch (Exception e){

			try{
				Iterator<String> hashIterator = 
					    ((HashMap<String, Object>) array).keySet().iterator();
 
				JSONObject json = new JSONObject();
				while(hashIterator.hasNext()){
		
				    String key = hashIterator.next();
				    json.put(key, arrayListToString(((HashMap<String, Object>) array).get(key)));
				 
				}
				retorno += json.toString();
			} catch (Exception e1){
				try{
				
					for(int i = 0; i<((Integer[] ) array).length; i++){
						retorno += ((Integer[] ) array)[i]+",";
					}
					retorno = retorno.substring(0, retorno.length()-1);
					retorno = "["+retorno+"]";
					
				} catch (Exception e2){
					retorno += array;
				}
			}
		}
	 
		
		return retorno;
	}
	
	/**
	 * Turns an array of objects into a list of maps, a single object into a one-item list holding
	 * its map, and anything else into its own text, recursing through stringToHashmap.
	 */
	public static Object stringToArrayList(String json){
		
		ArrayList<HashMap<String,Object>> retorno = new ArrayList<HashMap<String,Object>>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for(int i = 0; i< jsonArray.length(); i++){
				retorno.add(stringToHashmap(jsonArray.get(i).toString()));
			}
			
		} catch ( JSONException e){
			try {
				// Also reached when an array element is not an object: "[1,2]" fails here as well
				// and comes back as the string "[1,2]".
				retorno.add(Util.stringToHashmap(json));	
			} catch (Exception e1){
				return json;
			}
		}
		
		return retorno;
	}
	public static HashMap<String,Object> stringToHashmap(String json) throws JSONException{
		HashMap<String,Object> retorno = new HashMap<String,Object>();
		JSONObject jsonObject = new JSONObject(json);
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()){
		     String key = keys.next();
		     String value = jsonObject.get(key).toString();
		     // Each value goes back through stringToArrayList, so a leaf such as "x" stays a
		     // String and nested objects become lists of maps.
		     retorno.put(key, stringToArrayList(value));  
		}
		return retorno;
	}
	
	/**
	 * The search starts at the parent, never the view itself; at each ancestor a tag equal to key
	 * wins over an id match, and null comes back once the root is passed.
	 */
	public static Object getObject(Object view, int key){
		while(((View) view).getParent()!=null){
			view = ((View) view).getParent();
			if( ((View) view).findViewWithTag(key)!=null)
				return ((View) view).findViewWithTag(key);
			
			else if( ((View) view).findViewById(key)!=null)
				return ((View) view).findViewById(key);
		}
		
		return null;
	}
	
}
