package ca.selnotra.com;

import java.io.OutputStream;

/**
 * OutputStream writing to a Link, used by server pages through a PrintWriter.
 */
public class linkOutput extends OutputStream
{
public static String Version="SelnoTra linkOutput 0.1.0 2024-05-01";
public static boolean debug=false;

Link L=null;

public linkOutput(Link L) { this.L=L; }

public void write(int b)
{
 L.write(new byte[]{(byte)b});
}

public void write(byte[] b, int off, int len)
{
 byte[] Z=new byte[len];
 System.arraycopy(b,off,Z,0,len);
 L.write(Z);
}

public void flush() {}

public void close() {}
}
