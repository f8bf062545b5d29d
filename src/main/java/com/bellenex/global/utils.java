/*
 * Static helpers for a server application. They build and read org.json values, wrap results in an
 * {"esit","result"} envelope, turn JDBC rows into JSON, resize, crop and composite images into PNG
 * files, compute great-circle distances, derive zodiac signs from dates, and append to a log file.
 * Most methods catch their own exceptions and return a fallback ("0", null, an empty array, the
 * input unchanged or Global.ESIT_ERROR), so callers must check return values. The JSONObject Jput
 * is the write primitive that the envelope builders, JsubA and AddDistance all go through. The
 * file and image methods report failures through WriteLog, which in turn uses WriteLogFile.
 */
package com.bellenex.global;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Holds no instance state; every member is static and reads shared values only from Global
 * (milesCoeff, ESIT_ERROR, FRAME_PIC_W and FRAME_PIC_H).
 */
public class utils {
	
	/**
	 * convert X into radiant
	 * @param x Double to convert
	 * @return Double converted in radiant
	 */
	public static Double rad(Double x) {
	    // Multiplies degrees by pi/180, so 180 becomes pi and 90 becomes pi/2. A null argument
	    // fails on auto-unboxing with a NullPointerException.
	    return x * Math.PI / 180;
	};
	
	/**
	 * get the coefficient to translate from Km to Miles
	 * @return Double conversion coefficient
	 */
	public static Double DistanceStandard() {
		// Distance multiplies its kilometre result by this factor, so every distance this class
		// returns is scaled by Global.milesCoeff.
		return Global.milesCoeff.doubleValue();//Only Miles
	}
	
	/**
	 * compute distance between two locations knowing their latitude and longitude
	 * @param lat1
	 * @param lon1
	 * @param lat2
	 * @param lon2
	 * @return Double distance between the two locations
	 */
	public static Double Distance(Double lat1,Double lon1,Double lat2,Double lon2) {
		
		// Uses the haversine formula with a mean Earth radius of 6371 km. For example, from (0,0)
		// to (0,1): dLong = 0.017453 rad, a = sin²(0.0087266) ≈ 7.615e-5, c ≈ 0.017453 and d ≈
		// 111.19 km, which is then scaled by DistanceStandard.
		Double R = 6371.0; // km 
		Double dLat = rad(lat2-lat1); 
		Double dLong = rad(lon2-lon1); 
		Double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * 
		        Math.sin(dLong/2) * Math.sin(dLong/2); 
		// a is the squared half-chord and lies in [0,1]. The atan2 form turns it into the central
		// angle in radians.
		Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		Double d = R * c;
		return d * DistanceStandard();
	}
	
	/**
	 * insert an element inside a JSONArray
	 * @param jo initial JSONArray 
	 * @param value to insert
	 * @return JSONArray resulting jo
	 */
	public static JSONArray Jput(JSONArray jo,Object value) {
		// A null array is replaced by a new empty one, so callers can start a chain of puts from
		// null.
		if(jo==null) {
			jo=new JSONArray();
		}
		
		// A null value is not appended, so the array keeps its length; JsubA relies on this when
		// the replacement value is null.
		if(value==null) {
			return jo;
		}
		// Any failure from put is swallowed, and the array comes back unchanged.
		try{
			jo.put(value);
		}catch(Exception e){
			return jo;
		}
		return jo;
	}
	
	/**
	 * substitute a value inside a JSONArray based on a correlated key and it's value
	 * @param jo the JSONArray object to search into
	 * @param value the new object, it can be anything
	 * @param compareKey the tag key to search inside the elements of the array
	 * @return JSONArray resulting after substitution
	 */
	public static JSONArray JsubA(JSONArray jo,Object value,String compareKey) {
		
		// Builds a new array rather than editing jo's slots. For example, ["a","b"] with
		// compareKey "a" and value 5 gives [5,"b"], and {"id":1,"n":2} with compareKey "n" and
		// value 9 gives {"id":1,"n":9}. If an element cannot be read, the original jo is returned
		// and the partial result is discarded.
		if(jo==null) {
			jo=new JSONArray();
		}
		
		JSONArray resultA=new JSONArray();
		
		for(int i=0; i<jo.length();i++){
			
			Object element=null;
			try {
				element=jo.get(i);
			}catch(Exception r) {
				return jo;
			}
			
			// A string element equal to compareKey is replaced as a whole by value. If value is
			// null, Jput skips it and the matching string disappears from the result.
			if(element instanceof String) {
				String elementS=(String)element;
				if(elementS.equals(compareKey)) {
					resultA=Jput(resultA,value);
				}
				else {
					resultA=Jput(resultA, elementS);
				}
			}
			else if(element instanceof JSONObject) {
				JSONObject elementJ=(JSONObject)element;
				// isNull is true for both missing keys and JSON null, so only objects that already
				// hold a non-null compareKey are changed; the key is never added to the others.
				if(elementJ.isNull(compareKey)==false) {
					// on error keep the original element
					try {
						// The JSONObject is changed in place, so the same object seen through the
						// caller's original array also carries the new value. A null value leaves
						// the key removed.
						elementJ.remove(compareKey);
						elementJ=Jput(elementJ, compareKey,value);
						resultA=Jput(resultA, elementJ);
					}catch(Exception e) {
						resultA=Jput(resultA, element);
					}
				}
				else {
					resultA=Jput(resultA, element);
				}
			}
			else {
				resultA=Jput(resultA, element);
			}
		}
		return resultA;
	}
	
	/**
	 * add or substitute the given key with the given value into the given jo (jsonobject)
	 * @param jo the JSONObject to which the operation takes place
	 * @param key the tag of the element to add of substitute
	 * @param value the value to add or substitute; it can be anything
	 * @return JSONObject resulting from the operation
	 */
	public static JSONObject Jput(JSONObject jo,String key,Object value) {
		// A null object is replaced by a new one, so Jput(null, k, v) builds a one-key object, as
		// ReturnValue does.
		if(jo==null) {
			jo=new JSONObject();
		}
		
		// The old key is removed before the null check, so passing a null value deletes the key
		// instead of storing JSON null.
		if(jo.isNull(key)==false) {
			try{
				jo.remove(key);
			}catch(Exception e){
			}
		}
		
		if(value==null) {
			return jo;
		}
		
		if(jo instanceof JSONObject) {
			try{
				jo.put(key,value);
			}catch(Exception e){
				return jo;
			}
			
		}
		else {
			return jo;
		}
		
		return jo;
	}
	
	/**
	 * get the string in a JSONObject with the tag: key
	 * @param jo JSONObject to search into 
	 * @param key of the string we are looking for
	 * @return the string, or "0" if missing
	 */
	public static String JgetS(JSONObject jo,String key) {
		// Returns "0" for a null object, a missing key or any exception from getString. A stored
		// "0" therefore cannot be told apart from a missing value; ValidatePostValue uses the same
		// default.
		if(jo==null) {
			return "0";
		}
		String returnS="0";
		try{
			returnS=jo.getString(key);
		}catch(Exception e){
			return "0";
		}
		if(returnS==null) {
			return "0";
		}
		return returnS;
	}
	
	/**
	 * get the object in a JSONObject with the tag: key
	 * @param jo JSONObject to search into 
	 * @param key of the string we are looking for
	 * @return the object, or null if missing
	 */
	public static Object Jget(JSONObject jo,String key) {
		
		// Returns null when the object is null or get throws on a missing key. A key stored as
		// JSON null comes back as org.json's JSONObject.NULL sentinel, not as Java null.
		if(jo==null) {
			return null;
		}
		
		Object value=null;
		try{
			value=jo.get(key);

		}catch(Exception e){
			return null;
		}
		
		return value;
	}
	
	/**
	 * get an object that is contained inside a JSONArray
	 * @param ja the JSONArray to searh into
	 * @param key tag inside the elements of the JSONArray
	 * @param index the index where the object to obtain is
	 * @return the object, or null if missing
	 */
	public static Object Jget(JSONArray ja,String key,Integer index) {
		
		// Returns null when the array is null, the index is out of range or null, or the element
		// is not a JSONObject; the getJSONObject call raises each of these and the catch handles
		// them.
		if(ja==null) {
			return null;
		}
		
		JSONObject jo=null;
		try{
			jo=ja.getJSONObject(index);
		}catch(Exception e){
			return null;
		}
		
		Object value=null;
		try{
			value=jo.get(key);
		}catch(Exception e){
			return null;
		}
		
		return value;
	}
	
	/**
	 * safely close a sql statement object
	 * @param stmt
	 */
	public static void CloseStmt(Statement stmt) {
		// The catch is for Throwable, so a null statement (NullPointerException) and any close
		// error are both ignored.
		try {
		    stmt.close();
	    } catch (Throwable ignore) {
	    
	    }
	}
	
	/**
	 * Builds the response envelope {"result":descr,"esit":value} as a string. A descr of any type
	 * other than String, Integer, JSONArray or JSONObject is replaced by a fixed error text. With
	 * a null descr, only "esit" is present, and a null value leaves "esit" out, since Jput drops
	 * null values.
	 */
	public static String ReturnValue(Integer value,Object descr) {
		if(descr!=null) {
			if(descr instanceof String) {
				descr=(String)descr;
			}
			else if(descr instanceof Integer) {
				descr=(Integer)descr;
			}
			else if(descr instanceof JSONArray) {
				descr=(JSONArray)descr;
			}
			else if(descr instanceof JSONObject) {
				descr=(JSONObject)descr;
			}
			else {
				descr="error in ReturnValue function";
			}
			
			JSONObject returnJ= new JSONObject();
			Jput(returnJ,"result", descr);
			
			Jput(returnJ,"esit", value);
			return returnJ.toString();
		}
		else {
			
			return Jput(null,"esit", value).toString();
		}
	}
	
	/**
	 * Same envelope as the String ReturnValue, but returns the JSONObject so the caller can add
	 * keys before serializing it.
	 */
	public static JSONObject ReturnValueJ(Integer value,Object descr) {
		
		if(descr!=null) {
			
			if(descr instanceof String) {
				descr=(String)descr;
			}
			else if(descr instanceof Integer) {
				descr=(Integer)descr;
			}
			else if(descr instanceof JSONArray) {
				descr=(JSONArray)descr;
			}
			else if(descr instanceof JSONObject) {
				descr=(JSONObject)descr;
			}
			else {
				descr="error in ReturnValue function";
			}
			
			JSONObject returnJ= new JSONObject();
			Jput(returnJ,"result", descr);
			
			Jput(returnJ,"esit", value);
			return returnJ;
		
		}
		else {
			return Jput(null,"esit", value);	
		}
	}
	
	/**
	 * Builds the envelope and then copies the extra entries into it. Because the extras are
	 * applied last, an extra "esit" or "result" key overrides the envelope value, and an entry
	 * with a null value removes that key.
	 */
	public static String ReturnValue(Integer value,Object descr,Map<String, String> extra) {
		
		JSONObject returnJ= new JSONObject();
		
		if(descr!=null) {
			
			if(descr instanceof String) {
				descr=(String)descr;
			}
			else if(descr instanceof Integer) {
				descr=(Integer)descr;
			}
			else if(descr instanceof JSONArray) {
				descr=(JSONArray)descr;
			}
			else if(descr instanceof JSONObject) {
				descr=(JSONObject)descr;
			}
			else {
				descr="error in ReturnValue function";
			}
			
			Jput(returnJ,"result", descr);
			
			Jput(returnJ,"esit", value);
		}
		else {
			Jput(returnJ,"esit", value);
		}
		
		if(extra!=null) {
			
			// The map's iteration order decides which of two entries wins only if they map to the
			// same JSON key, which a Map cannot hold twice, so for this map the order does not
			// change the output.
			Iterator<Map.Entry<String, String>> iterator = extra.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> param = iterator.next();
				Jput(returnJ,param.getKey(),param.getValue());
			}
		};
		
		return returnJ.toString();
		
	}
	
	/**
	 * Object-returning twin of the three-argument ReturnValue, with the same override order for
	 * extras.
	 */
	public static JSONObject ReturnValueJ(Integer value,Object descr,Map<String, String> extra) {
		
		JSONObject returnJ= new JSONObject();
		
		if(descr!=null) {
			
			if(descr instanceof String) {
				descr=(String)descr;
			}
			else if(descr instanceof Integer) {
				descr=(Integer)descr;
			}
			else if(descr instanceof JSONArray) {
				descr=(JSONArray)descr;
			}
			else if(descr instanceof JSONObject) {
				descr=(JSONObject)descr;
			}
			else {
				descr="error in ReturnValue function";
			}
			
			Jput(returnJ,"result", descr);
			
			Jput(returnJ,"esit", value);
		}
		else {
			Jput(returnJ,"esit", value);
		}
		
		if(extra!=null) {
			
			Iterator<Map.Entry<String, String>> iterator = extra.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> param = iterator.next();
				Jput(returnJ,param.getKey(),param.getValue());
			}
			return returnJ;
		}
		else {
			return returnJ;
		}
		
	}
	
	/**
     * convert a result of a sql query into a JSONArray
     * @param rs resultSet of a Database query
     * @return JSONArray containing the resultSet
     * @throws SQLException
     * @throws JSONException
     */
    public static JSONArray DBtoJson(ResultSet rs)
            throws SQLException, JSONException {
 
        // Each row becomes one JSONObject keyed by getColumnName, which is the column name rather
        // than the alias label. JDBC columns are numbered from 1, hence the loop from 1 to
        // numColumns.
        JSONArray json = new JSONArray();
 
        ResultSetMetaData rsmd = rs.getMetaData();
 
        //Prendiamo il numero di Colonne
        int numColumns = rsmd.getColumnCount();
 
        /**
         * Scrivo il risultato in questo formato
         *
         * [{"colonna1":"valore1"}];
         */
 
        // per ogni riga presente
        while (rs.next()) {
          // apre oggetto JSON
          JSONObject obj = new JSONObject();
 
          // per ogni numero di colonne presenti nella riga
          for (int i = 1; i < numColumns + 1; i++) {
            //Nome della Colonna
            String column_name = rsmd.getColumnName(i);
            
			// A SQL NULL in any non-timestamp column becomes "" whatever the column type, so a
			// null integer reads as an empty string, not 0. Timestamps go on to their own branch,
			// which supplies a sentinel date.
			if (rs.getString(i) == null && !(rsmd.getColumnType(i) == java.sql.Types.TIMESTAMP)) {
				try{
					obj.put(column_name, "");
				}catch(Exception e){
					
				}
				
			} else {
				if (rsmd.getColumnType(i) == java.sql.Types.ARRAY) {

					try{
						// ARRAY and BLOB values are stored as the JDBC objects themselves, not as
						// converted content.
						obj.put(column_name, rs.getArray(i));
					}catch(Exception e){
						obj.put(column_name, "");
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.BIGINT) {

					try{
						obj.put(column_name, rs.getLong(i));
					}catch(Exception e){
						obj.put(column_name, 0);
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.BOOLEAN) {

					try{
						obj.put(column_name, rs.getBoolean(i));
					}catch(Exception e){
						obj.put(column_name, false);
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.BLOB) {

					try{
						obj.put(column_name, rs.getBlob(i));
					}catch(Exception e){
						obj.put(column_name, "");
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.DOUBLE) {

					try{
						obj.put(column_name, rs.getDouble(i));
					}catch(Exception e){
						obj.put(column_name, 0.0);
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.FLOAT) {

					try{
						obj.put(column_name, rs.getFloat(i));
					}catch(Exception e){
						obj.put(column_name, 0.0);
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.INTEGER) {

					try{
						obj.put(column_name, rs.getInt(i));
					}catch(Exception e){
						obj.put(column_name, 0);
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.NVARCHAR) {

					try{
						obj.put(column_name, rs.getNString(i));
					}catch(Exception e){
						obj.put(column_name, "");
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.VARCHAR) {

					try{
						//i valori "(null)" diventano una stringa vuota
						String s=rs.getString(i);
						// The literal text "(null)" in a VARCHAR column is treated as empty.
						if(s.equalsIgnoreCase("(null)")==true)s="";
						obj.put(column_name, s);
					}catch(Exception e){
						obj.put(column_name, ParseUrl(rs.getString(i)));
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.TINYINT) {

					try{
						obj.put(column_name, rs.getInt(i));
					}catch(Exception e){
						obj.put(column_name, 0);
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.SMALLINT) {

					try{
						obj.put(column_name, rs.getInt(i));
					}catch(Exception e){
						obj.put(column_name, 0);
					}
				} else if (rsmd.getColumnType(i) == java.sql.Types.DATE) {

					try{
						obj.put(column_name, rs.getDate(i));
					}catch(Exception e){
						obj.put(column_name, "");
					}
    				
    			} else if (rsmd.getColumnType(i) == java.sql.Types.TIMESTAMP) {
					
    				try{
    					Timestamp tStamp=rs.getTimestamp(i);
    					String datestamp=null;
    					
    					if(tStamp!=null) {
    						// Formatted in the JVM's default time zone, using the same pattern as
    						// CurrentTime, so both produce comparable strings.
    						datestamp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tStamp);
    						if(datestamp==null) WriteLog(tStamp.toString(), "datestamp null ", "global");
    						obj.put(column_name, datestamp);
    						
    					}
    					else {
    						// A null timestamp, and any parse failure below, gives "1753-01-01
    						// 00:00:00"; CurrentTime and Zodiac use the same sentinel.
    						obj.put(column_name, "1753-01-01 00:00:00");
    					}
    					
    					
    				}catch(Exception e){
    					String logMessage="exception parsing timestamp "+e.getLocalizedMessage();
    					WriteLog(logMessage, "timestamp ", "global");
    					obj.put(column_name, "1753-01-01 00:00:00");
    				}

    			} else {
					try{
						// Any type not listed above falls back to getObject.
						obj.put(column_name, rs.getObject(i));
					}catch(Exception e){
						obj.put(column_name, "");
					}
				}
            
            }
            
          }
          // mette l'oggetto JSON nell'Array
          json.put(obj);
        }
        // The cursor has been advanced to the end and is not closed here; the caller still owns
        // the ResultSet and its statement.
        return json;
    }
    
    /**
     * converts a jsonobject into xml string
     * @param json to convert in xml
     * @return xml string
     */
    public static String JsonToXml(JSONObject json) {
    	
    	// The XML declaration and a <returnvalue> root are added around XML.toString's output,
    	// which has no single root of its own.
    	String header="<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+
    	"<returnvalue>";
    	String tail="</returnvalue>";
    	
    	
    	try {
    		
    		return header+XML.toString(json) +tail;
    		
    	}catch(Exception e) {
    		
    		// On failure, the exception message is placed inside the root, so callers always get a
    		// well-formed wrapper.
    		return header+e.getLocalizedMessage() +tail;
    	}
    	
    }
    
    /**
     * converts a jsonobject into xml string
     * @param json string that will be converted in xml
     * @return xml string
     */
    public static String JsonToXml(String json) {
		
		JSONObject json2=null;
		try {
			// Input that cannot be parsed becomes an empty object, so the result is the header
			// followed by an empty <returnvalue> element, not an error.
			json2=new JSONObject(json);
		}catch(Exception e) {
			json2=new JSONObject();
		}
		
		return JsonToXml(json2);
    	
    }
    
    /**
     * take the text inside a comment block, if any, and strip quotes
     */
    public static String ParseUrl(String s){
    	
    	String pattern = "/\\*+\\s*(.*?)\\*+/";
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher m = p.matcher(s);
        String sanitizedComment;
        if (m.find()) {
         sanitizedComment = m.group(1);
        }
        else {
         sanitizedComment=s;
        }
        
        sanitizedComment = sanitizedComment.replace("\"", "");
        
        sanitizedComment = sanitizedComment.replace("'", "");
    	
    	return sanitizedComment;
    }
    
    public static String ValidatePostValue(String s) {
    	// Maps null and "" to "0", the same default JgetS returns. A string of spaces is returned
    	// unchanged.
    	if(s==null) {
    		return "0";
    	}else {
    		if(s.equalsIgnoreCase("")) {
    			return "0";
    		}
    		return s;
    	}
    	
    }
    
    /**
     * Mutates the given map and returns it, for chaining. A null or empty value is skipped, and a
     * null map with a valid value throws NullPointerException.
     */
    public static Map<String, String> AddIfValid(Map<String, String> map,String key,String value) {
    	if(value == null) {
    		return map;
    	}
    	else {
    		if(value.equalsIgnoreCase("")) {
    			return map;
    		}
    		map.put(key, value);
    		return map;
    	}
    }

    // replaces quotes and '=' with placeholder tokens
    public static String EncodedString(String googleReference){
		
    	// Each of ', " and = is swapped for a fixed token; DecodedString swaps them back in the
    	// same order. The round trip is exact only if the input does not already contain any token
    	// text.
    	googleReference=googleReference.replace("'","_-o_");
		googleReference=googleReference.replace("\"","kkww__w_q__");
		googleReference=googleReference.replace("=","rryu__x_m__");
		
		return googleReference;
	}
    public static String DecodedString(String googleReference){

    	googleReference=googleReference.replace("_-o_","'");
		googleReference=googleReference.replace("kkww__w_q__","\"");
		googleReference=googleReference.replace("rryu__x_m__","=");
		
		return googleReference;
	}
    
    public static BufferedImage scale(BufferedImage source,double ratio) {
    	
    	// The target size is truncated to int; for example, 101x50 at ratio 0.5 gives 50x25.
    	int w=(int)(source.getWidth() * ratio);
  	    int h=(int)(source.getHeight() * ratio);
  	    
  	    BufferedImage bi = getCompatibleImage(w, h);
  	    Graphics2D g2d = bi.createGraphics();
  	    // The scale factors come from the truncated size, so the drawing fills the new image
  	    // exactly. In the example above, xScale is 50/101 ≈ 0.495 rather than 0.5.
  	    double xScale = (double) w / source.getWidth();
  	    double yScale = (double) h / source.getHeight();
  	    AffineTransform at = AffineTransform.getScaleInstance(xScale,yScale);
  	    g2d.drawRenderedImage(source, at);
  	    g2d.dispose();
  	    return bi;
    }
    
    public static BufferedImage getCompatibleImage(int w, int h)
    {
    // Depends on a default screen device; in a headless JVM, getDefaultScreenDevice throws
    // HeadlessException.
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice gd = ge.getDefaultScreenDevice();
    GraphicsConfiguration gc = gd.getDefaultConfiguration();
    return gc.createCompatibleImage(w, h);
    }
    
    public static BufferedImage resize(int targetWidth,int targetHeight,BufferedImage src) {
    	try {
    		double scaleW, scaleH;
        	
            //aspect ratio
            scaleW = (double)targetWidth / src.getWidth();
            scaleH = (double)targetHeight / src.getHeight();
            
            // Takes the larger factor, so the result covers the target box in both directions
            // while keeping the aspect ratio. For example, 400x200 into 100x100 gives scaleW 0.25
            // and scaleH 0.5, so the result is 200x100. One side matches the target and the other
            // is at least as large, apart from truncation.
            double scale = scaleW > scaleH ? scaleW : scaleH;
            BufferedImage result = new BufferedImage((int)(src.getWidth()*scale),
                    (int)(src.getHeight()*scale), BufferedImage.TYPE_INT_ARGB);
            
            Graphics2D g2d = result.createGraphics();
            g2d.drawImage(src, 0, 0, result.getWidth(), result.getHeight(), null);
            g2d.dispose();
            
            return result;
    	}catch(Exception s) {
    		// Any failure, such as a null source or a size that truncates to zero, returns null;
    		// callers that draw on the result then fail inside their own try blocks.
    		return null;
    	}
    }
    
    public static void CropResize(String originS,String destS,int w,int h) {
    	try {
    		BufferedImage origin=ImageIO.read(new File(originS));
    		File dest=new File(destS);
    		dest.createNewFile();
    		// Only the covering resize is written; there is no crop step, so the file can be
    		// larger than w by h in one dimension.
    		ImageIO.write(resize(w, h, origin), "PNG", dest);
    	}
    	catch (Exception s) {
    		WriteLog(s.getLocalizedMessage()+"  exception CropResize "+originS+"  dest: "+destS, "",null);
    	}
    }
    public static void CropResizeImg(String originS,String destS,int imageWidth,int imageHeight) {
    	
    	try {
    		BufferedImage image = resize(imageWidth, imageHeight,ImageIO.read(new File(originS)));
            
            // Centers the crop on the oversized side. With the 200x100 example and a 100x100
            // target, x = 50 and y = 0.
            int x = (image.getWidth() - imageWidth)/2;
            int y = (image.getHeight() - imageHeight)/2;
            
            CropImageFilter cropFilter = new CropImageFilter(x,y,imageWidth,imageHeight);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Image croppedImage = toolkit.createImage(new FilteredImageSource(image.getSource(),cropFilter));

            File dest=new File(destS);
    		dest.createNewFile();
    		
            // TYPE_INT_RGB has no alpha channel, so any transparency in the source is lost in the
            // written PNG.
            BufferedImage buffered = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
            buffered.getGraphics().drawImage(croppedImage, 0, 0 , null);
            
    		ImageIO.write(buffered, "PNG", dest);
    		
    	}catch (Exception s) {
    		WriteLog(s.getLocalizedMessage()+"  exception CropResizeImg "+originS+"  dest: "+destS, "",null);
    	}
    }
    /**
     * In-memory version of the crop; on any failure the original image is returned unscaled, not
     * null.
     */
    public static BufferedImage CropResizeImg(BufferedImage imageOrig,int imageWidth,int imageHeight) {
    	
    	try {
    		BufferedImage image = resize(imageWidth, imageHeight,imageOrig);
            
            int x = (image.getWidth() - imageWidth)/2;
            int y = (image.getHeight() - imageHeight)/2;
            
            CropImageFilter cropFilter = new CropImageFilter(x,y,imageWidth,imageHeight);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Image croppedImage = toolkit.createImage(new FilteredImageSource(image.getSource(),cropFilter));

            BufferedImage buffered = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
            buffered.getGraphics().drawImage(croppedImage, 0, 0 , null);
            
            return buffered;
    		
    	}catch (Exception s) {
    		return imageOrig;
    	}
    }
    
    public static BufferedImage OverlayImagesFunct(BufferedImage bgImage,BufferedImage fgImage) {
    	// Returns null when the foreground is taller or wider than the background, so the caller
    	// gets null instead of a clipped overlay.
    	if(fgImage.getHeight()>bgImage.getHeight()) {
    		return null;
    	}
    	if(fgImage.getWidth()>bgImage.getWidth()) {
    		return null;
    	}
    	Graphics2D g = bgImage.createGraphics();
    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    	g.drawImage(bgImage, 0, 0, null);
    	// The foreground is drawn at a 1-pixel offset, and bgImage itself is modified and
    	// returned.
    	g.drawImage(fgImage, 1, 1, null);
    	g.dispose();
    	return bgImage;
    }

    public static void CreateFrame(String top,String save) {
    	try {
        	BufferedImage bgImage = ImageIO.read(new File("/media/hd2/glober/appfiles/framebase2.png"));
        	// The top image is cropped to FRAME_PIC_W by FRAME_PIC_H and its corners are rounded.
        	// The value 70 is passed as the arc width and height, which are diameters, so the
        	// corners have a 35-pixel radius.
        	BufferedImage fgImage = makeRoundedCorner(CropResizeImg(ImageIO.read(new File(top)),Global.FRAME_PIC_W,Global.FRAME_PIC_H),70);
        	
        	Graphics2D g = bgImage.createGraphics();
        	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        	g.drawImage(bgImage, 0, 0, null);
        	// The fixed offset (17,7) places the picture inside the base frame image.
        	g.drawImage(fgImage, 17, 7, null);
        	g.dispose();
        	File dest=new File(save);
    		dest.createNewFile();
    		ImageIO.write(bgImage, "PNG", dest);
    	}catch(Exception s) {
    		WriteLog(s.getLocalizedMessage()+"  exception CreateFrame "+top+"  dest: "+save, "",null);
    	}

    }
    
    
    public static void SaveImageFromUrl(String imageUrl, String destinationFile) throws IOException {
    	// A malformed URL throws MalformedURLException, an IOException, before any file is opened.
    	// Read and write errors also propagate, and try-with-resources closes both streams.
    	URL url = new URL(imageUrl);
    	try (InputStream is = url.openStream();
    			OutputStream os = new FileOutputStream(destinationFile)) {

    		// Copies in 2048-byte chunks until read returns -1. FileOutputStream truncates an
    		// existing destination first.
    		byte[] b = new byte[2048];
    		int length;

    		while ((length = is.read(b)) != -1) {
    			os.write(b, 0, length);
    		}
    	}
    }
    
    private static File fileInFolder(String folder, String name) throws IOException {
    	// Both paths are canonicalized, which resolves ".." and symbolic links, and the file must
    	// lie strictly below the folder. A name such as "../x.png", an absolute path outside the
    	// folder, or a name that resolves to the folder itself raises IOException.
    	File base = new File(folder).getCanonicalFile();
    	File file = new File(base, name).getCanonicalFile();
    	if (!file.getPath().startsWith(base.getPath() + File.separator)) {
    		throw new IOException("invalid file name: " + name);
    	}
    	return file;
    }
    
    public static void CreateBusinessImage(String imagename) {
    	try {
        	BufferedImage bgImage = ImageIO.read(new File("/media/hd2/glober/img/businesspic/business_default_profile.png"));
        	// The pin is read from one folder and the composed picture is written to another under
        	// the same name; both lookups go through fileInFolder.
        	BufferedImage fgImage = ImageIO.read(fileInFolder("/media/hd2/glober/img/businesspins/", imagename));
        	
        	Graphics2D g = bgImage.createGraphics();
        	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        	g.drawImage(bgImage, 0, 0, null);
        	// The pin is drawn at fixed offset (246,140) over the default profile picture, and the
        	// result overwrites any existing file of that name.
        	g.drawImage(fgImage, 246, 140, null);
        	g.dispose();
        	File dest=fileInFolder("/media/hd2/glober/img/businesspic/", imagename);
    		dest.createNewFile();
    		ImageIO.write(bgImage, "PNG", dest);
    	}catch(Exception e) {
    		WriteLog(e.getLocalizedMessage()+"  exception CreateBusinessImage "+"/media/hd2/glober/img/businesspic/"+imagename+
    				"        "+"/media/hd2/glober/img/businesspic/business_default_profile.png"
    				+ "     fgimage: "+"/media/hd2/glober/img/businesspins/"+imagename, "",null);
    	}
    	
    }
    
    public static String CreateCheckinIcon(String imageUser,String imageGoogle) {
    	// The "cin" prefix plus a timestamp and random digits gives a unique file name; the method
    	// returns it with ".png" on success.
    	String filename=RandomString("cin");
    	BufferedImage imgGoogle=null;
    	
    	try {
    		
    		URL urlimageGoogle = new URL(imageGoogle);
    		// ImageIO.read returns null when no reader matches. resize then returns null, and the
    		// inner catch turns the later failure into a null return.
    		imgGoogle=ImageIO.read(urlimageGoogle);
    		try {
    			BufferedImage bgImage = resize(Global.FRAME_PIC_W, Global.FRAME_PIC_H,imgGoogle);
            	// Integer division runs first: with FRAME_PIC_W = 100, the foreground target is
            	// 100/3*2 = 66 and the offset below is 33.
            	BufferedImage fgImage = resize(Global.FRAME_PIC_W/3*2, Global.FRAME_PIC_H/3*2,ImageIO.read(new File(imageUser)));
            	
            	Graphics2D g = bgImage.createGraphics();
            	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            	g.drawImage(bgImage, 0, 0, null);
            	g.drawImage(fgImage, Global.FRAME_PIC_W/3, Global.FRAME_PIC_H/3, null);
            	g.dispose();
            	File dest=new File("/media/hd2/glober/img/profilepic/images/checkin/"+filename+".png");
            	
        		dest.createNewFile();
        		ImageIO.write(bgImage, "PNG", dest);
        		
        		return filename+".png";
        		
    		}catch(Exception s) {
        		// Every failure, remote or local, gives null to the caller instead of a file name.
        		return null;
    		}
    		
    		
    	} catch (IOException e) {
			return null;
		}
    	
    }
    
    public static void OverlayImages(String bottom,String top,String save,int imageWidth,int imageHeight) {
    	try {
        	// The bottom image is made 18 pixels taller and the top 6 pixels smaller in both
        	// dimensions. Because resize covers the box, the top can still end up larger than the
        	// bottom, in which case OverlayImagesFunct returns null and ImageIO.write throws
        	// IllegalArgumentException; the catch logs it.
        	BufferedImage imageBottom = resize(imageWidth, imageHeight+18,ImageIO.read(new File(bottom)));
        	BufferedImage imageTop = resize(imageWidth-6, imageHeight-6,ImageIO.read(new File(top)));
        	BufferedImage finalImage=OverlayImagesFunct(imageBottom,imageTop);
        	File dest=new File(save);
    		dest.createNewFile();
    		ImageIO.write(finalImage, "PNG", dest);
    	}catch(Exception s) {
    		WriteLog(s.getLocalizedMessage()+"  exception OverlayImages "+bottom+"  top: "+top+"  dest: "+save, "",null);
    	}
    	
    }
    
    public static BufferedImage makeRoundedCorner(BufferedImage image, int cornerRadius) {
        int w = image.getWidth();
        int h = image.getHeight();
        // The output is ARGB, so pixels outside the rounded shape stay fully transparent.
        // cornerRadius is used as the arc diameter.
        BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = output.createGraphics();

        // a clip shape would only do hard-clipping, i.e. aliasing,
        // so instead fake soft-clipping by first drawing the desired clip shape
        // in fully opaque white with antialiasing enabled...
        g2.setComposite(AlphaComposite.Src);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fill(new RoundRectangle2D.Float(0, 0, w, h, cornerRadius, cornerRadius));

        // ... then compositing the image on top,
        // using the white shape from above as alpha source
        g2.setComposite(AlphaComposite.SrcAtop);
        g2.drawImage(image, 0, 0, null);

        g2.dispose();

        return output;
    }
    
    
    
	public static String CurrentTime() {
		
		try {
			// Formats the current time in the JVM's default time zone; the result looks like
			// "2000-01-31 13:05:09". On failure it returns the same 1753 sentinel used elsewhere.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");                  
			Calendar cal = Calendar.getInstance();
			Date date=new Date();
			cal.setTime(date);
			//recupera la data corrente
			return dateFormat.format(cal.getTime());
		}catch(Exception d) {
			return "1753-01-01 00:00:00";
		}
	}
	
	/**
	 * get the current unix time in milliseconds
	 * @return unix time
	 */
	public static long UnixTime() {
		// Milliseconds since the Unix epoch, as Date.getTime defines them.
		Date date = new Date();
		return date.getTime();
	}
	
	/**
	 * Generate a random string
	 * @param s prefix for the string
	 * @return the generated random string
	 */
	public static String RandomString(String s) {
		
		// A null prefix is treated as empty, so the string is not prefixed with "null".
		if(s == null) {
			s="";
		}
	    SecureRandom random = new SecureRandom();
	    // The 130 random bits in base 32 give up to 26 characters, fewer when leading digits are
	    // zero. For example, "cin" plus a 13-digit millisecond time plus up to 26 characters. The
	    // timestamp also makes values from different milliseconds differ even before the random
	    // part.
	    return s+String.valueOf(UnixTime())+new BigInteger(130, random).toString(32);
	}
	
	public static Boolean SaveImageFromBase64(String imageBase64,String destination) {
		File file = new File(destination);
        try {
	        Base64 decoder = new Base64(); 
			
			// The decoded bytes are written as they are, without checking that they form an image.
			// true means only that the file was written; any exception gives false.
			byte[] imgBytes = decoder.decode(imageBase64);
	        try (FileOutputStream osf = new FileOutputStream(file)) {
	        	osf.write(imgBytes);
	        	osf.flush();
	        }
	        return true;

        } catch (Exception dd) {
        return false;
        }


	}
	
	/**
	 * A null string or invalid JSON gives Global.ESIT_ERROR; valid JSON is handed to the object
	 * version.
	 */
	public static Integer CheckEsit(String resultS) {
		if(resultS==null) {
			return Global.ESIT_ERROR;
		}
		try {
			JSONObject resultJ= new JSONObject(resultS);
			return CheckEsit(resultJ);
		}catch(JSONException d) {
			return Global.ESIT_ERROR;
		}
		
	}
	public static Integer CheckEsit(JSONObject resultJ) {

		if(resultJ==null)return Global.ESIT_ERROR;
		try {
			// Reads the "esit" field that ReturnValue writes. A missing or non-integer field gives
			// Global.ESIT_ERROR.
			return resultJ.getInt("esit");
		}catch(Exception d) {
			return Global.ESIT_ERROR;
		}
	}
	
	
	/**
	 * Only JSONObject elements are kept; other elements are silently dropped before sorting. A
	 * null maxResults fails on unboxing.
	 */
	public static JSONArray OrderJsonArray(JSONArray  arrayToOrder,final String fieldToCompare,Integer maxResults) {
		
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
        for (int i = 0; i < arrayToOrder.length(); i++) {
            try {
                
                    jsonList.add(arrayToOrder.getJSONObject(i));
                
                    
            } catch (Exception r) {
            }
        }

        Collections.sort( jsonList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
	            
	            Double valA=0.0;
	            Double valB=0.0;

                try {
                   // optDouble returns 0.0 for a missing or non-numeric field, so such elements
                   // sort as if their value were zero.
                   valA = a.optDouble(fieldToCompare, 0.0);
                   valB = b.optDouble(fieldToCompare, 0.0);
                   
                   
                }
                catch (JSONException e) {
                }

                //ascending order
                int comp=valA.compareTo(valB);
                
                // Sorts in ascending order. Collections.sort is stable, so equal values keep their
                // input order. For example, values [5, 2, missing] with maxResults 2 give
                // [missing(0), 2].
                if(comp>0) {
                	return 1;
		    	}else if(comp<0) {
		    		return -1;
		    	}
                
                return 0;
            
            }
        });
        
        JSONArray jsonListA=new JSONArray();
        
        
        // maxResults is clamped to the list size, so asking for more than exist returns all of
        // them; a negative value returns an empty array.
        if(jsonList.size() < maxResults ) {
        	
        	maxResults=jsonList.size();
        }
        
        for(int i=0; i < maxResults ; i++){
        	
        	try {
        	
        		jsonListA.put(jsonList.get(i));
	       	 
	        }catch(Exception s) {
        	 
	        }
	       
        }

        return jsonListA;
	}

	/**
	 * Each object with numeric values under both coordinate keys gets a "Distance" key, set in
	 * place on the original element, and is added to the result. Elements that are not objects or
	 * lack coordinates are left out, so the result can be shorter than the input. The result can
	 * be sorted with OrderJsonArray on "Distance".
	 */
	public static JSONArray AddDistance(JSONArray people, Double latitude, Double longitude,
			String latitudeKey, String longitudeKey) {
		
		JSONArray resultA=new JSONArray();
		
		for(int i=0; i<people.length(); i++){
			
			JSONObject element=null;
			try {
				element=people.getJSONObject(i);
			}catch(Exception e) {
				element=null;
			}
			
			if(element!=null) {
				try {
					Double latitudeE=element.getDouble(latitudeKey);
					Double longitudeE=element.getDouble(longitudeKey);
					// The distance is measured from the given point to the element and is scaled
					// by DistanceStandard like every Distance result.
					element=Jput(element, "Distance", Distance(latitude,longitude,latitudeE,longitudeE));
					Jput(resultA, element);
				}catch(Exception e) {
					// elements without coordinates are skipped
				}
				
			}
			
		}
		return resultA;
	}
	
	public static String Zodiac(String dateS) {
		
		if(dateS==null) {
			// A null date, or one shorter than "yyyy-MM-dd", falls back to the 1753-01-01
			// sentinel, which yields "Capricorn" rather than "".
			dateS="1753-01-01 00:00:00";
		}
		
		if(dateS.length()<10) {
			dateS="1753-01-01 00:00:00";
		}
		
		// Only the date part is kept, so "1990-07-25 10:00:00" becomes "1990-07-25": month 7, day
		// 25, which gives "Leo".
		dateS=dateS.substring(0, 10);
		
		Integer month;
		Integer day;
		
		try {
			Calendar mydate=new GregorianCalendar();
			// SimpleDateFormat is lenient by default, so "2020-02-30" rolls over to March 1 rather
			// than failing. Only text that cannot be parsed at all reaches the empty-string
			// return.
			Date thedate = new SimpleDateFormat("yyyy-MM-dd").parse(dateS);
			mydate.setTime(thedate);
			month = mydate.get(Calendar.MONTH)+1;
			day = mydate.get(Calendar.DAY_OF_MONTH);
		}catch(Exception d) {
			return "";
		}
		
		// The branches are tested in order and the first match wins; each sign covers the end of
		// one month and the start of the next.
		if((month==1 && day>19 && day<32) || (month==2 && day<19 && day>0)) {
			return "Aquarius";
		}
		else if((month==2 && day>18 && day<30) || (month==3 && day<21 && day>0)) {
			return "Pisces";
		}
		else if((month==3 && day>20 && day<32) || (month==4 && day < 20 && day>0)) {
			return "Aries";
		}
		//taurus
		else if((month==4 && day > 19 && day<31) || (month==5 && day < 21 && day>0)) {
			return "Taurus";
		}
		//gemini
		else if((month==5 && day > 20 && day<32) || (month==6 && day < 21 && day>0)) {
			return "Gemini";
		}
		//cancer
		else if((month==6 && day > 20 && day<31) || (month==7 && day < 23 && day>0)) {
			return "Cancer";
		}
		//leo
		else if((month==7 && day > 22 && day<32) || (month==8 && day < 23 && day>0)) {
			return "Leo";
		}
		//virgo
		else if((month==8 && day > 22 && day<32) || (month==9 && day < 23 && day>0)) {
			return "Virgo";
		}
		//libra
		else if((month==9 && day > 22 && day<31) || (month==10 && day < 23 && day>0)) {
			return "Libra";
		}
		//scorpio
		else if((month==10 && day > 22 && day<32) || (month==11 && day < 22 && day>0)) {
			return "Scorpio";
		}
		//sagittarius
		else if((month==11 && day > 21 && day<31) || (month==12 && day < 22 && day>0)) {
			return "Sagittarius";
		}
		//Capricorn
		else if((month==12 && day > 21 && day<32) || (month==1 && day < 20 && day>0)) {
			return "Capricorn";
		}
		else {
			return "";
		}
		
	}
	
	public static void WriteLog(String message,String type,String command) {
		
		// Puts message, type and command on separate labelled lines; null arguments appear as the
		// text "null" through string concatenation.
		WriteLogFile("message: "+message+"\n \t---- type: "+type+"\n\t ----- cmd: "+command+"\n");
		
	}
	
	public static void WriteLogFile(String jString){
		 //append a timestamped line to the log file
		 String logPath="/media/hd2/glober/appfiles/servletlog.txt";
		 PrintWriter out = null;
		 
		 try {
			 
			 // The file is opened in append mode on every call and closed in finally, so each
			 // entry is flushed before the method returns. The entry is prefixed with CurrentTime.
			 out = new PrintWriter(new BufferedWriter(new FileWriter(logPath, true)));
			 out.println(CurrentTime()+" - "+jString);
			 
		}
		catch( IOException e) {
			// Failures to open or write the log go to Global.Log instead of being thrown, so
			// logging never interrupts the caller.
			Global.Log(e.getLocalizedMessage());
		 	}
		 
		finally {
		     if ( null != out ) {
		         try {
		        	 out.close();
		         }
		         catch ( Exception e ) { 
		        	 Global.Log(e.getLocalizedMessage());
		        }
		     }
		}
		
	}

}
