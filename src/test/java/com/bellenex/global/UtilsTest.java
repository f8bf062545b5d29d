/*
 * Checks utils' non-image helpers, one group per test: distances in miles and sorting JSON by
 * them, null-tolerant JSON get and put, the esit/result envelope and its reader, JDBC result sets
 * turned into JSON through an in-memory H2 database, JSON to XML, cleaning of request values, the
 * encode/decode round trip, timestamps, random ids and zodiac signs. The tests share no state; the
 * H2 test closes the statement and connection it opens.
 */
package com.bellenex.global;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest {
	
	/**
	 * Every XML result is expected to start with this declaration and be wrapped in returnvalue,
	 * even for input that is not JSON.
	 */
	static final String XML_HEAD="<?xml version=\"1.0\" encoding=\"UTF-8\" ?><returnvalue>";
	
	@Test
	public void distanceIsInMiles() {
		// one degree of latitude is about 69.09 miles
		assertEquals(69.09, utils.Distance(0.0, 0.0, 1.0, 0.0), 0.01);
	}
	
	@Test
	public void addDistanceThenOrderGivesTheNearestFirst() {
		// The entry "none" has no coordinates and is expected to be dropped, leaving 3. Along the
		// equator one degree of longitude is about 69.09 miles, so ordering ascending by Distance
		// with a limit of 2 gives near, then mid; a limit of 10 returns all 3.
		JSONArray people=new JSONArray("[{\"n\":\"far\",\"la\":0,\"lo\":3},{\"n\":\"near\",\"la\":0,\"lo\":1},"
				+ "{\"n\":\"none\"},{\"n\":\"mid\",\"la\":0,\"lo\":2}]");
		JSONArray withDistance=utils.AddDistance(people, 0.0, 0.0, "la", "lo");
		assertEquals(3, withDistance.length());
		JSONArray ordered=utils.OrderJsonArray(withDistance, "Distance", 2);
		assertEquals(2, ordered.length());
		assertEquals("near", ordered.getJSONObject(0).getString("n"));
		assertEquals("mid", ordered.getJSONObject(1).getString("n"));
		assertEquals(69.09, ordered.getJSONObject(0).getDouble("Distance"), 0.01);
		assertEquals(3, utils.OrderJsonArray(withDistance, "Distance", 10).length());
	}
	
	@Test
	public void jsonHelpers() {
		// Putting into a null object creates one, and putting null removes the key. JgetS then
		// gives "0" for a missing key or a null object, while Jget gives null.
		JSONObject jo=utils.Jput((JSONObject)null, "k", 1);
		assertEquals(1, utils.Jget(jo, "k"));
		utils.Jput(jo, "k", "x");
		assertEquals("x", utils.JgetS(jo, "k"));
		utils.Jput(jo, "k", null);
		assertFalse(jo.has("k"));
		assertEquals("0", utils.JgetS(jo, "k"));
		assertEquals("0", utils.JgetS(null, "k"));
		assertNull(utils.Jget(jo, "k"));
		
		// Putting null into the array is expected to be ignored, leaving 4 entries. JsubA replaces
		// the plain string "k" and the values under key k with "z".
		JSONArray ja=utils.Jput((JSONArray)null, "k");
		utils.Jput(ja, "b");
		utils.Jput(ja, new JSONObject("{\"k\":1}"));
		utils.Jput(ja, new JSONObject("{\"j\":2}"));
		utils.Jput(ja, null);
		assertEquals("[\"z\",\"b\",{\"k\":\"z\"},{\"j\":2}]", utils.JsubA(ja, "z", "k").toString());
		assertEquals(2, utils.Jget(ja, "j", 3));
		assertNull(utils.Jget(ja, "j", 9));
		assertNull(utils.Jget(ja, "j", 0));
	}
	
	@Test
	public void resultEnvelopesAreReadBack() {
		// The envelope carries result and esit. A null result omits the result key but keeps esit,
		// a Double result is replaced by an error text, and an extra map adds top-level keys.
		String plain=utils.ReturnValue(1, "ok");
		assertEquals("ok", new JSONObject(plain).get("result"));
		assertEquals((Integer)1, utils.CheckEsit(plain));
		assertFalse(utils.ReturnValueJ(2, null).has("result"));
		assertEquals((Integer)2, utils.CheckEsit(utils.ReturnValueJ(2, null)));
		assertEquals("error in ReturnValue function", utils.ReturnValueJ(3, 4.5).get("result"));
		
		Map<String, String> extra=new HashMap<String, String>();
		extra.put("token", "abc");
		JSONObject withExtra=new JSONObject(utils.ReturnValue(4, new JSONArray("[1]"), extra));
		assertEquals("abc", withExtra.get("token"));
		assertEquals(1, withExtra.getJSONArray("result").get(0));
		assertEquals("abc", utils.ReturnValueJ(5, null, extra).get("token"));
		assertEquals((Integer)5, utils.CheckEsit(utils.ReturnValueJ(5, null, extra)));
		
		// ESIT_ERROR is returned for null, for text that is not JSON, and for JSON without esit.
		assertEquals(Global.ESIT_ERROR, utils.CheckEsit((String)null));
		assertEquals(Global.ESIT_ERROR, utils.CheckEsit("not json"));
		assertEquals(Global.ESIT_ERROR, utils.CheckEsit("{\"result\":1}"));
	}
	
	@Test
	public void dbToJsonReadsARowAnObject() throws Exception {
		// This in-memory database lasts only while the connection is open.
		Connection c=DriverManager.getConnection("jdbc:h2:mem:utils");
		Statement stmt=c.createStatement();
		stmt.execute("CREATE TABLE people (id INT, name VARCHAR(20), note VARCHAR(20), seen TIMESTAMP)");
		PreparedStatement insert=c.prepareStatement("INSERT INTO people VALUES (?,?,?,?)");
		// Row 1 holds the literal text "(null)"; row 2 holds SQL nulls.
		Object[][] rows={{1, "ann", "(null)", Timestamp.valueOf("2020-01-02 03:04:05.6")}, {2, null, null, null}};
		for(Object[] row : rows) {
			for(int i=0; i<row.length; i++) insert.setObject(i+1, row[i]);
			insert.executeUpdate();
		}
		JSONArray json=utils.DBtoJson(stmt.executeQuery("SELECT * FROM people ORDER BY id"));
		assertEquals(2, json.length());
		// Expected: the upper-case column names H2 reports, the timestamp cut to whole seconds,
		// and both "(null)" and SQL null turned into "". A null timestamp becomes 1753-01-01
		// 00:00:00, and similar ignores key order.
		assertTrue(new JSONObject("{\"SEEN\":\"2020-01-02 03:04:05\",\"ID\":1,\"NOTE\":\"\",\"NAME\":\"ann\"}")
				.similar(json.getJSONObject(0)));
		assertTrue(new JSONObject("{\"SEEN\":\"1753-01-01 00:00:00\",\"ID\":2,\"NOTE\":\"\",\"NAME\":\"\"}")
				.similar(json.getJSONObject(1)));
		utils.CloseStmt(stmt);
		assertTrue(stmt.isClosed());
		c.close();
	}
	
	@Test
	public void jsonToXml() {
		assertEquals(XML_HEAD+"<esit>1</esit></returnvalue>", utils.JsonToXml(new JSONObject("{\"esit\":1}")));
		assertEquals(XML_HEAD+"<a>x</a></returnvalue>", utils.JsonToXml("{\"a\":\"x\"}"));
		assertEquals(XML_HEAD+"</returnvalue>", utils.JsonToXml("not json"));
	}
	
	@Test
	public void requestValues() {
		// Quotes, apostrophes and the comment markers are expected to vanish, along with the text
		// outside them.
		assertEquals("its ok ", utils.ParseUrl("x /** it's \"ok\" */ y"));
		assertEquals("ab", utils.ParseUrl("a'b"));
		// Null and empty values become "0", and AddIfValid skips them, returning the map.
		assertEquals("0", utils.ValidatePostValue(null));
		assertEquals("0", utils.ValidatePostValue(""));
		assertEquals("v", utils.ValidatePostValue("v"));
		Map<String, String> map=new HashMap<String, String>();
		utils.AddIfValid(map, "a", null);
		utils.AddIfValid(map, "b", "");
		assertTrue(utils.AddIfValid(map, "c", "v").equals(java.util.Collections.singletonMap("c", "v")));
	}
	
	@Test
	public void encodedStringRoundTrip() {
		String reference="a'b\"c=d";
		// The encoded form must contain no quote, apostrophe or '=', and must decode back to the
		// input.
		String encoded=utils.EncodedString(reference);
		assertFalse(encoded.matches(".*['\"=].*"));
		assertEquals(reference, utils.DecodedString(encoded));
	}
	
	@Test
	public void timeAndRandomIds() {
		// Random ids differ between calls; with a null prefix they are digits followed by
		// characters from 0-9 and a-v.
		assertTrue(utils.CurrentTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		String id=utils.RandomString("cin");
		assertTrue(id.startsWith("cin"));
		assertNotEquals(id, utils.RandomString("cin"));
		assertTrue(utils.RandomString(null).matches("\\d+[0-9a-v]+"));
	}
	
	@Test
	public void zodiac() {
		// January 19 is still Capricorn and January 20 is Aquarius. A date without a time is
		// accepted, null gives Capricorn and unparseable text gives "".
		assertEquals("Capricorn", utils.Zodiac("2000-12-25 10:00:00"));
		assertEquals("Capricorn", utils.Zodiac("2001-01-19 10:00:00"));
		assertEquals("Aquarius", utils.Zodiac("2001-01-20 10:00:00"));
		assertEquals("Taurus", utils.Zodiac("1990-05-05"));
		assertEquals("Capricorn", utils.Zodiac(null));
		assertEquals("", utils.Zodiac("not a date"));
	}
}
