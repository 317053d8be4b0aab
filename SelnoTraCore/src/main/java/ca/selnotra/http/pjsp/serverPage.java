/*
 * Turns a JSP-style page into Java source, compiles it with the system Java compiler, loads it
 * through a new URLClassLoader and runs its process(httpServer) method by reflection. process()
 * sets Path and checks the static caches, which every instance shares, keyed by zone plus URI.
 * Only when no valid entry exists does it call init(), which runs parseFile() and then
 * dynamicClass(). Failures outside the generated page's own handler become a 500 HTML page.
 */
package ca.selnotra.http.pjsp;

import ca.selnotra.com.handle.httpServer;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.util.ISODate;
import ca.selnotra.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Hashtable;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

public class serverPage {
  public static String Version="SelnoTraCore serverPage 0.9.1 2022-12-06";
  public static boolean debug=false;

  long t=0;
  /**
   * Path belongs to this request. process() sets it before init() and parseFile read it.
   */
  File Path=null;
  static File bPath=null;
  File WorkPath=null;
  /**
   * Set once from the boot info's Temp value and shared by all instances; each zone compiles into
   * its own subdirectory.
   */
  static File tPath=null;	//Temp Path for compilation results

  boolean singleThread=false;

  String uri=null;
  Class pageClass=null;

  private static Hashtable Cache =new Hashtable(15);
  private static Hashtable CacheT=new Hashtable(15);
  public String CErr=null;

  public void init(String uri,String PZone) throws Exception {
    if(tPath==null) tPath=new File( (String)SysMonitor.getBootInfo().getValue("Temp"));
    WorkPath=new File(tPath,PZone);
    if(!WorkPath.exists()) WorkPath.mkdirs();
    if(debug) System.out.println("ServerPage WorkPath "+WorkPath.getAbsolutePath());
    
    if(debug) System.out.println("WorkPath "+WorkPath);
    // "/admin/list.jsp" gives "admin/list", then "admin_list". The URI needs a '.' after its first
    // character, or substring throws.
    String className=uri.substring(1,uri.lastIndexOf("."));
    className=StringUtils.ReplaceStr(className,"/","_");
    
    if(debug) System.out.println("Prep to Parse "+uri);
    
    // Path must already be set by process(). A Parts[2] starting with ';' came from pageEncoding
    // alone, so the class text prefixes text/html, e.g. "text/html; charset=UTF-8".
    String Parts[]=parseFile(Path.getAbsolutePath());
    // Parts[0] holds import lines, Parts[1] the extends/implements clauses, and Parts[3] the page body
    // statements.
    String myClass="/*\n"+
"  "+Version+"\n"+
"  Generated from JSP on "+ISODate.getISODate()+"\n"+
"*/\n"+  	  
    Parts[0]+"\n"+
    "public class "+className+" "+Parts[1]+" {\n"+
    "public "+className+"() {  }\n"+
    "public boolean process(ca.selnotra.com.handle.httpServer HSR) {\n"+
        "ca.selnotra.http.pjsp.Response response = HSR.getResponse();\n"+
	"ca.selnotra.http.pjsp.Request request = HSR.getRequest();\n"+
    (Parts[2].length()>0 ? "response.setContentType(\""+(Parts[2].startsWith(";") ? "text/html" : "")+Parts[2]+"\");\n" : "")+
        "java.io.PrintWriter out = new java.io.PrintWriter(new java.io.Writer() { public void write(char[] c,int o,int l) { response.add(new String(c,o,l)); } public void flush() {} public void close() {} });\n"+
     "try {\n"+
        "//---------- Extracted Code Begins\n"+
    Parts[3] +"\n"+
        "//---------- Extracted Code Ends\n"+
        "response.send();\n"+
        
        "return true;\n"+
        "} catch (Exception hspExc) { return response.Exc(hspExc);}\n"+
    "\n"+
    "}\n"+
    "}\n";
   if(debug) System.out.println(myClass);
   // The generated process() routes literal HTML and anything printed to out into response.add.
   // Exceptions from the page body go to response.Exc.
   pageClass=dynamicClass(myClass,className);
  }


  
  public boolean process(httpServer hs,File path,String URI){

    // Configuration name plus host name, e.g. "Main_example.org"; it scopes both the work
    // directory and the cache key.
    String PZone=hs.CFG.Name+"_"+hs.getHostName();
    
    String URIZ=PZone+URI;
    if(debug) System.out.println(hs.URI+" -- "+URI+" -- "+path.getAbsolutePath()+" "+PZone+" ::: "+URIZ);
        
    Path=path;
    try {
      try {
        // With no cached entry, get returns null and unboxing throws NullPointerException. The
        // empty catch swallows it, leaving pageClass unset so the page is compiled.
        long cachedTime=(Long) CacheT.get(URIZ);
        // A different modification time evicts both entries, so an edited page is recompiled on
        // this request.
        if(Path.lastModified()==cachedTime) {
          pageClass=(Class) Cache.get(URIZ);
        }else{
          Cache.remove(URIZ);
	  CacheT.remove(URIZ);
	}	
      }catch(Exception e) {}
      if(pageClass==null){
    	init(URI,PZone);
    	// dynamicClass throws when no class could be loaded, so a failed compile is never cached.
    	if(pageClass!=null) {
	  Cache.put(URIZ,pageClass);
  	  CacheT.put(URIZ,Path.lastModified());
          }
      }
    if(debug) {  Method m[]=pageClass.getDeclaredMethods();
    for(int i=0;i<m.length;i++) System.out.println("\t"+m[i]); }
    
    // The lookup uses hs's runtime class, which must match the generated parameter type httpServer
    // exactly.
    Method process=pageClass.getDeclaredMethod("process",hs.getClass());
    Object rr=process.invoke(pageClass.newInstance(), hs);  
    if(debug) System.out.println("Invoke returned "+rr);
    }catch(Exception e) {
       e.printStackTrace();
      String msg=Version+"\nException in "+htmlText(hs.URI)+" : "+htmlText(e.getMessage())+"<br>";
      StackTraceElement stack[]=e.getStackTrace();
      for(int i=0;i<stack.length;i++) msg+=htmlText(String.valueOf(stack[i]))+"<br>";   
      String HH=hs.getHeader(500,msg.length(),"text/html",null);
      hs.Link.write(HH);
      hs.Link.write(msg);
      return true;      
    }
    return true;
  }

  /**
   * Escapes the five HTML-special characters, e.g. <b> becomes &lt;b&gt;; null becomes the text
   * "null".
   */
  private static String htmlText(String s) {
    if(s==null) return "null";
    StringBuilder sb=new StringBuilder(s.length()+16);
    for(int i=0;i<s.length();i++) {
      char c=s.charAt(i);
      switch(c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Writes javaCode to WorkPath/className.java, compiles it into that directory and loads the
   * result. The file name must equal the public class name in javaCode.
   */
  Class dynamicClass(String javaCode, String className)
  throws IOException, NoSuchMethodException, ClassNotFoundException,
  IllegalAccessException, InstantiationException, InvocationTargetException {
    
    CErr=null;
    File src=new File(WorkPath,className+".java");
    if(debug) System.out.println("Step 1 "+src.getAbsolutePath());
    FileWriter fw=new FileWriter(src);
    fw.write(javaCode);
    fw.close();
    if(debug) System.out.println("Step 2 "+StandardLocation.CLASS_OUTPUT);
    JavaCompiler compiler=ToolProvider.getSystemJavaCompiler();

    StandardJavaFileManager fileMan=compiler.getStandardFileManager(null,null,null);
    
    File parent=src.getParentFile();
    new File(parent,className+".class").delete();	// a failed compile must not leave an earlier build to load
    fileMan.setLocation(StandardLocation.CLASS_OUTPUT, Arrays.asList(parent));
    Iterable<? extends JavaFileObject> compilationUnit = fileMan.getJavaFileObjects(src.getAbsolutePath());
    if(debug) System.out.println("Step 3 compile and write "+fileMan.getLocation(StandardLocation.CLASS_OUTPUT)+
    "\n------ "+compilationUnit.toString());
    // Compiler messages reach this buffer through the writer passed to getTask, since no
    // diagnostic listener is given.
    ByteArrayOutputStream buf=new ByteArrayOutputStream();
    try {
    OutputStreamWriter bb=new OutputStreamWriter(buf);
    JavaCompiler.CompilationTask compilerTask=compiler.getTask(bb,
	    fileMan, null, null, null, compilationUnit);
    // The load below decides whether compilation worked; exceptions here are printed and
    // swallowed.
    compilerTask.call();
    fileMan.flush();
    fileMan.close();
    }catch(Exception u) { System.out.println("**********************");u.printStackTrace();
    }catch(Error u) { System.out.println("######################");u.printStackTrace();
    }

      byte Errors[]=buf.toByteArray();
      if(Errors!=null&&Errors.length>0) {
        CErr= new String(Errors);
        if(!CErr.contains("warning:")) System.out.println("Compile Error Detected ! "+CErr);   
    }
    if(debug) System.out.println("Step 4 - compiled, load "+parent.toURI().toURL()
       +" ::: "+className);
    // A new loader per compile lets a rebuilt class with the same name load fresh.
    URLClassLoader classLoader=URLClassLoader.newInstance(
    new URL[] { parent.toURI().toURL() });
    // Throws ClassNotFoundException when no class file exists; this is how a failed compile
    // reaches process().
    Class<?> genClass=classLoader.loadClass(className);
    if(debug) System.out.println("Step 5");
    return genClass;
  }
  /**
   * Splits a page into imports, extends/implements clause, content type and body statements. Each
   * handled block is cut from Res, so the scan restarts where the block began.
   */
  public static String[] parseFile(String src) throws Exception{
    /*
   * Need to split into:
   *   directives site <% @page imports=""/> get imports , contenttype, pageencoding, extends, implements
   */
   File f=new File(src);
   long ll=f.length();
   String Res=null;
   char []Bc=new char[(int)ll];
   FileReader fr=new FileReader(f);
   int t=fr.read(Bc);
   // the file may hold fewer chars than bytes, so stop at end of stream
   while(t>=0&&t<ll) {
     int w=fr.read(Bc,t,(int)(ll-t));
     if(w<0) break;
     t+=w;
   }
   fr.close();
   Res=new String(Bc,0,Math.max(t,0));
   
   // The longer prefix is replaced first. Otherwise "javax.servlet.http.X" would become
   // "ca.selnotra.http.http.X".
   Res=StringUtils.ReplaceStr(Res,"javax.servlet.http.","ca.selnotra.http.");
   Res=StringUtils.ReplaceStr(Res,"javax.servlet.","ca.selnotra.http.");
   
   String dta[]={"","","",""};
   int e=0,s=0;
   while((s=Res.indexOf("<%",e))>-1) {
     // Text between the scan position and the next block becomes a string-literal response.add
     // call.
     if(s>0&&e<s){
       String Val=Res.substring(e,s);
       if(Val.length()>0) {
         if(debug) System.out.println("InBody HTML "+Val.length()+"\n"+Val);
	 // Backslashes, quotes and line ends are escaped so the HTML fits inside a Java string literal.
	 Val=StringUtils.ReplaceStr(Val,"\\","\\\\");
	 Val=StringUtils.ReplaceStr(Val,"\"","\\\"");
	 Val=StringUtils.ReplaceStr(Val,"\r","\\r");
	 Val=StringUtils.ReplaceStr(Val,"\n","\\n");
	 // E.g. Say "hi" plus a newline becomes response.add("Say \"hi\"\n");
	 dta[3]+="response.add(\""+Val+"\");\n";
       }
     }
     // Every "<%" needs a later "%>". Otherwise e is -1, substring throws, and process() shows its
     // 500 page.
     e=Res.indexOf("%>",s);
     String PD=Res.substring(s,e+2).trim();
     // Whitespace after a block is trimmed, so a newline right after a directive is not sent as
     // HTML.
     Res=Res.substring(0,s)+Res.substring(e+2).trim();
     if(debug) System.out.println("**** Stage1 "+s+" to "+e);
     if(debug) System.out.println("PD>>"+PD+"<<");
     if(debug) System.out.println("Res>>"+Res+"<<");
     e=s;
     
     if(debug) System.out.println("Found Block "+PD);
     if(PD.startsWith("<%@")){
       String Pt[]=StringUtils.ParseIt(PD," ");
       for(int i=1;i<Pt.length;i++) {
         String Inst[]=StringUtils.ParseIt(Pt[i],"=");
         if(Inst.length<2) continue;	// "page" or a lone "%>"
         if(debug) System.out.println(Pt[0]+" -> "+Pt[i]);
         Inst[0]=Inst[0].toLowerCase();
         // import="java.util.*"%> loses the trailing "%>" and then its quotes, giving java.util.*.
         int z=Inst[1].lastIndexOf("%");
         if(z>0) Inst[1]=Inst[1].substring(0,z);
         if(Inst[1].startsWith("\"")) Inst[1]=Inst[1].substring(1,Inst[1].length()-1);
         if(debug) System.out.println("\tInstruction "+Inst[0]+" = "+Inst[1]);
         // Keys match by substring after lower-casing. contentType="text/plain" and
         // pageEncoding="UTF-8" give "text/plain; charset=UTF-8" in either order.
         if(Inst[0].contains("import")) dta[0]+="import "+Inst[1]+";\n";
         else if(Inst[0].contains("contenttype")) dta[2]=Inst[1]+dta[2];
         else if(Inst[0].contains("pageencoding")) dta[2]+="; charset="+Inst[1];
         else if(Inst[0].contains("extends")) dta[1]+=(dta[1].length()==0 ? " extends " : ", ")+Inst[1];
         else if(Inst[0].contains("implements")) dta[1]+=" implements "+Inst[1];
       }
     }else{
       // The expression's value is added through its string form.
       if(PD.startsWith("<%=")) {
         String Val=PD.substring(3,PD.length()-2);
         if(debug) System.out.println("\t** Value "+Val);
         dta[3]+="response.add("+Val+");\n";
       }else if(PD.startsWith("<%--")) {
         String Val=PD.substring(3,PD.length()-2);
         if(debug) System.out.println("\t** Comment "+Val);
       }else {
         // Declarations and scriptlets both land inside the generated process() body, not at class
         // level.
         String Val=PD.substring(PD.startsWith("<%!") ? 3 : 2,PD.length()-2);
         if(debug) System.out.println("\tCode : "+Val.length()+" bytes");
         // Scriptlet text is appended verbatim, ended by a newline so a closing // comment stays its own.
         dta[3]+=Val+"\n";
       }       
     }
   }
   if(e<Res.length()) {
     String Val=Res.substring(e,Res.length());
     if(Val.length()>0) {
       if(debug) System.out.println("Trailing HTML "+Val.length()+"\n"+Val);
       Val=StringUtils.ReplaceStr(Val,"\\","\\\\");
       Val=StringUtils.ReplaceStr(Val,"\"","\\\"");
       Val=StringUtils.ReplaceStr(Val,"\r","\\r");
       Val=StringUtils.ReplaceStr(Val,"\n","\\n");
       dta[3]+="response.add(\""+Val+"\");\n";
     }
     if(debug) System.out.println("Trailing HTML "+(Res.length()-e));
   }
   if(debug) System.out.println("-------------------------\n"+dta[3]);
   return dta;
  }

  /**
   * Parses one fixed local file and exits; output appears only with debug on or on an exception.
   */
  public static void main(String []argv) {
    try{
      parseFile("/users/devuser/SDrive/NBSync/PJWebApp/web/test1.jsp");
    }catch(Exception e) { e.printStackTrace(); }
    System.exit(0);
  }

}
