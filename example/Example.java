// An example of a back end handler's calls to utils; it is not part of the library's jar.
import com.bellenex.global.utils;

public class Example {
	
	public static void main(String[] args) {
		
		Double miles = utils.Distance(41.9028, 12.4964, 45.4642, 9.1900);
		System.out.println("Rome to Milan: " + miles + " miles");
		
		String envelope = utils.ReturnValue(1, "Rome to Milan is " + Math.round(miles) + " miles");
		System.out.println("ReturnValue: " + envelope);
		System.out.println("CheckEsit: " + utils.CheckEsit(envelope));
		System.out.println("JsonToXml: " + utils.JsonToXml(envelope));
		
		System.out.println("Zodiac of 1990-08-15: " + utils.Zodiac("1990-08-15"));
	}
}
