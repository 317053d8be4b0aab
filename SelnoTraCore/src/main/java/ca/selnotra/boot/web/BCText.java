/*
 * Holds the HTML, CSS and script fragments of the boot configurator pages and loads further text
 * resources from the classpath. DivFrame carries the placeholders [$XT$], [$STEP$], [$OPT$],
 * [$STAT$] and [$Vers$], which the page builder replaces. jscript fills the Stat and Steps divs of
 * that frame from /getStats and /getSteps.
 */
package ca.selnotra.boot.web;

import java.io.InputStream;

/**
 * This is the set of consts / strings containing the simple HTML content of the Boot Configurator Pages.
 */

public class BCText {
	
	static BCText instance = null;
	/**
	 * Reads the whole resource named by rsrc, resolved against this class, as a String in the
	 * platform charset; a missing resource or any read error yields null. The buffer is sized from
	 * available() and filled by a single read call.
	 */
	public static String getText(String rsrc) {
		if (instance == null) instance = new BCText();
		try {
			InputStream In = instance.getClass().getResourceAsStream(rsrc);
			byte[] B1 = new byte[In.available()];
			In.read(B1);
			In.close();
			return new String(B1);
		}catch (Exception e) { return null; }		
	}
	
	public static String CSS = 
			"\n<style>"+
			"body {\n"+
			"\tdisplay: block;\n"+
			"\tfont-family: \"Arial\";\n"+
			"\tfont-size: 11pt;\n"+
			"}\n"+
			"Head {\n"+
			"\tcolor: #be1e2d;\n"+
			"\tdisplay: block;\n"+
			"\tfont-family: \"Arial\";\n"+
			"\tfont-size: 14px;\n"+
			"}\n"+
			"</style>\n";	

	/**
	 * Separator row spanning the three columns of DivFrame; it is inlined there twice.
	 */
	public static String solid = "<tr><td colspan='3'><hr></td></tr>\n";

	public static String DivFrame = 
			"<table width='99%' border='0'>\n" +
			"<tr><td width='250px' align='right' bgcolor='#dddddd'><img onclick='updateStats();' src='hello.png'></td>"+
				"<td colspan='2' bgcolor='#dddddd'><div id='Head'><font color='#be1e2d' size='14pt'><b>SelnoTraCore, initial setup :</b></font><br>[$XT$]</div></td></tr>\n"+
			solid+
			"<tr><td valign='top'><div id='Steps'>[$STEP$]</div></td>\n"+
			"<td valign='top'><div id='Options'>[$OPT$]</div></td>\n"+
			"<td valign='top' width='250px'><div id='Stat'>[$STAT$]</div></td></tr>"+
			solid+
			"<tr><td colspan='3' align='center' bgcolor='#dddddd'>[$Vers$] - &copy; 1996-2022 Sample Author / Sample Software</td></tr></table>";

	
	/**
	 * updateStats loads /getStats into Stat, then /getSteps into Steps 200 ms later; asyncGet
	 * replaces the target element's innerHTML with the response text.
	 */
	public static String jscript = 
		"<script>"+
		"       function updateStats() {\n" +
		"           asyncGet('Stat','/getStats');\n" +
		"           setTimeout(\"asyncGet('Steps','/getSteps')\",200);\n" +
		"       }\n"+
		";"+
		"       function asyncGet(tgt,link) {\n" +
		"           var request = makeHttpObject();\n" +
		"           //alert(\"asynGet : \" + link + \" going into : \" + tgt);\n" +
		"           request.open(\"GET\", link, true);\n" +
		"           request.onload = function(e) {\n" +
		"               var result = request.responseText;\n" +
		"               //if (debug) alert(\"ASG -- \" + link + \"\\n\" + result);\n" +
		"               document.getElementById(tgt).innerHTML = result;\n" +
		"           };\n" +
		"           request.send(null);\n" +
		"       }\n" +
		"       \n" +
		"       function makeHttpObject() {\n" +
		"         try {return new XMLHttpRequest();}\n" +
		"         catch (error) {}\n" +
		"         try {return new ActiveXObject(\"Msxml2.XMLHTTP\");}\n" +
		"         catch (error) {}\n" +
		"         try {return new ActiveXObject(\"Microsoft.XMLHTTP\");}\n" +
		"         catch (error) {}\n" +
		"         throw new Error(\"Could not create HTTP request object.\");\n" +
		"       }\n" +
		"</script>";

	
	/**
	 * Prints the Java home directory and the pjcore.txt resource, or null if that resource cannot
	 * be read.
	 */
	public static void main(String[] args) {
		System.out.println(System.getProperty("java.home"));
		System.out.println(BCText.getText("/ca/selnotra/boot/web/pjcore.txt"));
	}

}
