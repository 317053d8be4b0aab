/*
 * Scans a deployment for class files and loads each one, building a row of test status, padded
 * Version, canonical name and WHAT. makeReport decides from the folder's contents whether to read
 * a jar, an IDE build/classes folder or the folder itself. walkJar and walkFolder turn each .class
 * path into a class name through getClassInfo and the shared static trim, and tryClass loads that
 * class, reads its static fields and calls its static pjTest. Rows are logged to out and returned
 * as a Vector of String arrays for launch, DisplayData, toNode and toCSV. All scan state is
 * static, including pubMeth, which fetchMeth fills when getPubMeth is set.
 */
package ca.selnotra.test;

import ca.selnotra.SelnoTraCore;
import ca.selnotra.data.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// The Object is to do a quick least required check to see if everything is deployed properly and working
// It is more of a deployment check and not a full test

public class pjCoreTest
{ public static String Version = "SelnoTraCore Test Class 0.2.1 2023-10-26";

  /**
   * Returns -1 when tryClass gives null, i.e. ca.selnotra.SelnoTraCore cannot be loaded or has no
   * canonical name.
   */
  public static int pjTest()
  {
   // Check that the core class can be loaded
   pjCoreTest K = new pjCoreTest();
   String[] B = K.tryClass("ca.selnotra.SelnoTraCore");
   if (B==null) return -1;
   if (B[0].contains("**")) return -1;
   return 1;
  }

  static boolean debug = false;
  /**
   * Count of leading path characters stripped before a file path becomes a class name; it must
   * match the folder being walked.
   */
  static int trim = 0;
  static PrintWriter out = null;
  /**
   * Counts classes that loaded with a canonical name, across every scan; nothing here resets it.
   */
  static int count = 0;
  static boolean getPubMeth = false;
  /**
   * Created on the first fetchMeth call; each entry is one CSV line for a public field or method.
   */
  static Vector pubMeth = null;

  public static Vector makeReport()
  { return makeReport(System.getProperty("user.dir"),null);
  }

  public static Vector makeReport(String Path)
  { return makeReport(Path,null);
  }

  public static Vector makeReport(PrintWriter Out)
  { return makeReport(System.getProperty("user.dir"),Out);
  }

  /**
   * out is replaced on every call, so log writes only to the latest writer, or nowhere when null;
   * Res stays null for a missing path or a plain file.
   */
  public static Vector makeReport(String Path,PrintWriter Out)
  {  out = Out;
    Vector Res = null;
    File F = new File(Path);
    if (F.exists())
    { if (F.isDirectory())
      { // 0 = folder, 1 = jar, 2 = ide
        int envType = 0;
        String seed = null;
        // The first jar or build/classes folder met ends the loop by pushing i past the end, so
        // listing order decides which wins.
        File[] FF = F.listFiles();
        for (int i=0;i<FF.length;i++)
        { if (FF[i].getAbsolutePath().endsWith(".jar"))
          { envType = 1;
            seed = FF[i].getAbsolutePath();
            i = FF.length;
          }
          else
          if (FF[i].getName().equals("build"))
          { File F2 = new File(FF[i],"classes");
            if (F2.exists())
            { if (F2.isDirectory())
              { envType = 2;
                seed = F2.getAbsolutePath();
                trim = F2.getAbsolutePath().length() + 1;
                i = FF.length;
              }
            }
          }
          else
          if (FF[i].getName().equals("lib"))
          { // kick start any jars found
            // Each lib jar is walked and its rows are dropped, though its classes are still loaded
            // and logged by tryClass.
            File[] FL = FF[i].listFiles();
            for (int j=0;j<FL.length;j++)
            { if (FL[j].getName().endsWith(".jar"))
              { pjCoreTest T = new pjCoreTest();
                T.walkJar(FL[j].getAbsolutePath());
              }
            }
          }
        }
        if (envType==0)
        { log("Scanning Folder based deployment " + Path);
          // Example: Path "/app" gives trim 5, removing "/app/" from each file path.
          trim = Path.length() + 1;
          pjCoreTest T = new pjCoreTest();
          Res= T.walkFolder(Path);
        } else
        if (envType==1)
        { log("Scanning Jar based deployment " + seed);
          pjCoreTest T = new pjCoreTest();
          Res= T.walkJar(seed);
        } else
        if (envType==2)
        { log("Scanning IDE based deployment " + seed);
          pjCoreTest T = new pjCoreTest();
          Res= T.walkFolder(seed);
        }
        else log("Unable to Figure out what to do");
      }
      else log("Got a Normal File... "+Path);
    }

    log("*** Report Complete");
    return Res;
}

  private static void log(String Msg)
  { if (debug) System.out.println(Msg);
    if (out!=null)
    { out.println(Msg);
      // Flushing after each line lets the report appear while the scan runs.
      out.flush();
    }
  }

  private static PrintWriter toStdOut()
  { return new PrintWriter(new OutputStreamWriter(System.out));
  }

  private Vector walkJar(String Path)
  { File F = new File(Path);
    if (F.exists())
    { try
      { Vector res = new Vector(99,50);
        ZipInputStream A = new ZipInputStream(new FileInputStream(F));
        ZipEntry K=null;
        // Jar entry names are already relative with '/' separators, so nothing is trimmed:
        // "ca/selnotra/X.class" becomes "ca.selnotra.X".
        trim = 0;
        while ((K=A.getNextEntry())!=null)
        { if (K.getName().endsWith(".class"))
          { String N = getClassInfo(K.getName());
            String[] RR = tryClass(N);
            if (RR!=null) res.addElement(RR);
          }
        }
        A.close();
        return res;
      } catch (Exception y)
      { y.printStackTrace();
      }
    }
    // Reached for a missing file or after an exception, giving an empty Vector.
    return new Vector(1);
  }

  private Vector walkFolder(String Path)
  { Vector res = new Vector(99,50);
    File F = new File(Path);
    File[] FF = F.listFiles();
    for (int i=0;i<FF.length;i++)
    { if (FF[i].isDirectory())
      { if (debug) log("Walking Directory "+FF[i].getName());
        pjCoreTest T = new pjCoreTest();
        // Each subdirectory is walked recursively and its rows are appended in listing order.
        Vector V = T.walkFolder(FF[i].getAbsolutePath());
        if (T!=null)
        { for (int j=0;j<V.size();j++) res.addElement(V.elementAt(j));
        }
      }
      else
      { if (FF[i].getName().endsWith(".class"))
        { try
          { String[] RR = tryClass(getClassInfo(FF[i].getAbsolutePath()));
            if (RR!=null) res.addElement(RR);
          } catch (Exception y)
          { y.printStackTrace();
          }
        }
      }
    }
    return res;
  }

    /**
     * Public fields whose type's simple name is listed here, or whose name is in fieldNOut, and
     * public methods named in methNOut, are left out of pubMeth.
     */
    String[] fieldTOut = {"Thread"};
    String[] fieldNOut = {"debug","Version","Health","itemType","Name","threadPriority","WHAT"};
    String[] methNOut = {"run","coreParams","coreStatus","disable","enable","main","pjTest","run","sleep","toString"};

   
  private void fetchMeth(Class A)
  { if (pubMeth==null)
    { pubMeth = new Vector(99,50);
    }
    // debug follows the class last passed in, so it turns on for a class named like QuickRead and
    // also changes logging in tryClass until the next class.
    debug = A.getSimpleName().contains("QuickRead");
    try
    { Field[] F = A.getFields();
      if (debug) System.out.println("Got "+F.length+" Fields");
      for (int i=0;i<F.length;i++)
      { if (debug) System.out.println("FF "+F[i].getModifiers()+" "+F[i].getName());
        if ((F[i].getModifiers()&Modifier.PUBLIC)>0)
        { boolean omit = false;
          for (int j=0;j<fieldTOut.length;j++)
          { if (F[i].getType().getSimpleName().equals(fieldTOut[j])) omit = true;
          }
          if (!omit)
          { for (int j=0;j<fieldNOut.length;j++)
            { if (F[i].getName().equals(fieldNOut[j])) omit = true;
            }
            if (!omit)
            { boolean stat = (F[i].getModifiers() & Modifier.STATIC)==Modifier.STATIC;
              // Line layout: simple name, superclass text ("class a.B" or null), full name, field
              // name, type, "field", then a usage such as "int = Foo.count" or "int =
              // [instance].count".
              pubMeth.addElement(A.getSimpleName()+","+A.getSuperclass()+","+A.getName()+","+F[i].getName()+","+F[i].getType().getSimpleName()+",field,"+F[i].getType().getSimpleName()+" = "+(stat?A.getSimpleName():"[instance]")+"."+F[i].getName());
            }
          }
        }
      }
      Method[] M = A.getDeclaredMethods();
      if (debug) System.out.println("Got "+M.length+" Methods");
      for (int i=0;i<M.length;i++)
      { if (debug) System.out.println("MM "+M[i].getModifiers()+" "+M[i].getName());
        if ((M[i].getModifiers()&Modifier.PUBLIC)>0)
        { boolean omit = false;
          for (int j=0;j<methNOut.length;j++)
          { if (M[i].getName().equals(methNOut[j])) omit = true;
          }
          if (debug) System.out.println("-- "+(omit)+" "+M[i].getName());
          if (!omit)
          { Parameter[] K = M[i].getParameters();
            // P shows "-" for no parameters while N stays empty, so the call column then ends in
            // "()".
            String P = "-";
            String N = "";
            if ((K!=null)&&(K.length>0))
            { P="";
              for (int j=0;j<K.length;j++) P += (j>0?", ":"")+K[j].getType().getSimpleName();
              for (int j=0;j<K.length;j++) N += (j>0?", ":"")+K[j].getType().getSimpleName();
            }
            boolean stat = (M[i].getModifiers() & Modifier.STATIC)==Modifier.STATIC;
            boolean ret = !M[i].getReturnType().getSimpleName().equals("void");
            // Example: public static int size(String) in Foo adds
            // Foo,<super>,pkg.Foo,size,int,"String","(int) = Foo.size(String)".
            pubMeth.addElement(A.getSimpleName()+","+A.getSuperclass()+","+A.getName()+","+M[i].getName()+","+M[i].getReturnType().getSimpleName()+",\""+P+"\",\""+(ret?"("+M[i].getReturnType().getSimpleName()+") = ":"")+(stat?A.getSimpleName():"[instance]")+"."+M[i].getName()+"("+N+")\"");
          }
        }
      }
    } catch (Exception e)
    {}
  }
  
  private String[] tryClass(String Name)
  { try
    { if (debug) log(""+count+"\tTesting Class "+Name);
      // Class.forName initialises the class, so static initialisers run here; LinkageError is
      // caught below for classes whose dependencies fail to load.
      Class A = Class.forName(Name);
      String N = A.getCanonicalName();
      // Anonymous and local classes have no canonical name and are skipped without being counted.
      if (N==null) return null;
      if (getPubMeth) fetchMeth(A);
      
      count++;
      String W = "";

      // WHAT and Version are read as public static String fields; a missing field, an instance
      // field or a non-String leaves an empty string.
      try
      { W = (String)A.getField("WHAT").get(null);
      } catch (Exception z)
      { if (debug) System.out.println(N+" WHAT "+z.getMessage());
      }

      String O = "";

      try
      { O = (String)A.getField("Version").get(null);
      } catch (Exception z)
      { if (debug) System.out.println(N+" Version "+z.getMessage());
      }
      // x stays -1 unless a public static no-argument pjTest returns an int; any negative result
      // shows " --  ", a positive one "OK   " and zero "Fail ".
      int x = -1;

      try
      { Method y = A.getMethod("pjTest");
        x = (int) y.invoke(null);
      } catch (Exception z)
      {  if (debug) log(">>>"+N+" Test "+z.getMessage());
      }

      while (O.length()<40) O+=" ";
      // Version is padded to 40 characters so the logged columns line up; the count prefix appears
      // only in debug.
      String[] Res = {(debug?""+count+" ":"")+(x<0?" --  ":(x>0?"OK   ":"Fail ")),O,N,W};
      log(Res[0]+" "+Res[1]+" "+Res[2]);
      return Res;
    } catch (Exception | LinkageError y)
    { System.out.println("** EXC "+y);
    }
return null;
  }

  /**
   * Example: with Path "/home/app", trim is 10, so "/home/app/ca/selnotra/X.class" becomes
   * "ca.selnotra.X"; the final 6 characters removed are ".class".
   */
  private String getClassInfo(String Path)
  { String res = Path;
    // Backslashes are also turned into dots so Windows paths convert the same way.
    if (trim>0) res = Path.substring(trim);
    int a = -1;
    while ((a=res.indexOf("/"))>-1) res = res.substring(0,a)+"."+res.substring(a+1);
    while ((a=res.indexOf("\\"))>-1) res = res.substring(0,a)+"."+res.substring(a+1);

    return res.substring(0,res.length()-6);
  }


/**
 * Runs the report over the classes SelnoTraCore was loaded from (a class folder itself, a jar
 * through its folder) and feeds one row per class to the console, then a summary when sumTest.
 */
public static void launch(SelnoTraCore core, boolean sumTest)
{ String path = System.getProperty("user.dir");
  try
  { File F = new File(SelnoTraCore.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // A class folder is scanned directly, while for a jar its parent folder is scanned; on any
    // error user.dir is kept.
    path = (F.isDirectory()?F:F.getParentFile()).getAbsolutePath();
  } catch (Exception e) {}
  Vector V = makeReport(path);
  int ok = 0, fail = 0, none = 0;
  if (V!=null) for (int i=0;i<V.size();i++)
  { String[] R = (String[]) V.elementAt(i);
    core.feed(R[0]+" "+R[1]+" "+R[2]);
    // Rows are sorted by status text, with anything neither "OK" nor "Fail" counted as untested.
    if (R[0].contains("OK")) ok++;
    else if (R[0].contains("Fail")) fail++;
    else none++;
  }
  if (sumTest) core.feed("Classes "+(V==null?0:V.size())+" : OK "+ok+", Fail "+fail+", untested "+none);
}

public static void DisplayData(Vector V)
{ System.out.println("Classes "+(V==null?"0":(""+V.size())));
  if (V!=null)
  {
  for (int i=0;i<V.size();i++)
  { String[] X = (String[]) V.elementAt(i);
    System.out.println((i+1)+" "+X[0]+" "+X[1]+" "+X[2]+" "+X[3]);
  }
  }
}

public static Node toNode(Vector V)
{ Node N = Node.makeDataNode("PJTest");
  // The Tests child gets one array of four data nodes per class; trim drops the version padding.
  Node T = N.addChild("Tests",new Vector(99,20));

  for (int i=0;i<V.size();i++)
  { String[] D = (String[]) V.elementAt(i);
    Node[] A = {Node.makeDataNode("Class",D[2].trim()),Node.makeDataNode("Result",D[0].trim()),
                Node.makeDataNode("Version",D[1].trim()),Node.makeDataNode("Role",D[3].trim()),
               };
    T.addItem(A);
  }

  return N;
}


/**
 * Name is the text after the last dot, e.g. "ca.selnotra.SelnoTraCore" gives "SelnoTraCore".
 */
public static String toCSV(Vector V)
{ String res = "\"Name\",\"Class\",\"Test\",\"Version\",\"Role\"\n";
  for (int i=0;i<V.size();i++)
  { String[] D = (String[]) V.elementAt(i);
    String N = D[2];
    if (N.contains(".")) N = N.substring(N.lastIndexOf(".")+1);
    // Columns reorder each row as short name, class, result, version and WHAT.
    res += "\""+N.trim()+"\",\""+D[2].trim()+"\",\""+D[0].trim()+"\",\""+D[1].trim()+"\",\""+D[3].trim()+"\"\n";
  }

  return res;
}

      public static void main(String[] args)
      { pjCoreTest.debug = false;
        // Turns on fetchMeth so pubMeth is filled during the user.dir scan, and its listing prints
        // after the report CSV.
        pjCoreTest.getPubMeth = true;
        System.out.println(toCSV(pjCoreTest.makeReport()));

        if (pjCoreTest.getPubMeth)
        { System.out.println("-------------------------------\nClass,Superclass,FullClass,Method,Return,Parameters,Call");
          for (int i=0;i<pjCoreTest.pubMeth.size();i++)
          { System.out.println(pubMeth.elementAt(i));
          }
        }
        // Ends the JVM even if loaded classes started other threads.
        System.exit(0);

      }
}
