/*
 * Connects this program's standard input and output to a Link. init reads an optional bufSize from
 * the config node, gives a default Name and calls start. Each read call moves whatever standard
 * input already holds into the Link as byte arrays, without blocking. Writes go straight to
 * System.out.
 */
package ca.selnotra.com.provide;

import ca.selnotra.com.Provider;
import ca.selnotra.data.Node;

import java.nio.ByteBuffer;

public class comInteract extends Provider {
	public static String Version = "comInteract 0.1.1 2022-06-21";
	
	long T0 = 0;
	
	int bufSize=256;
	byte inBuf[] = null; 
	
	@Override
	public boolean init(Node D) {
		T0 = System.currentTimeMillis();
		try{
			baseInit(D);
			
			Node V=null;
			
			if ((V = D.getChild("bufSize"))!=null) { 
				bufSize = (int)V.getValueAsLong(); 
			}
			if (Name==null) { Name = "comInter"; }
			start();
			return true;
		} catch (Exception e) { return false; }
	}	
	
	@Override
	public boolean read() {
		if (isAlive()) {
			try {
				// The buffer is allocated on first read rather than at construction, so a bufSize
				// set in init takes effect.
				if (inBuf == null) { inBuf = new byte[bufSize]; }
				// Checking available first keeps read from blocking; returning true with no data
				// keeps the provider going.
				if (System.in.available()<1) {
					return true; 
				} 
				int sz = System.in.read(inBuf);
				if (debug) { System.out.print(sz); }
				
				if (sz < -1) { 
					stop(); 
					return true;
				} 
				if (sz > 0) {
					// A partial read is copied to an array of exactly sz bytes, so bufSize 256
					// with 10 bytes read pushes a 10-byte array. A full buffer is pushed whole and
					// replaced, so the next read never overwrites an array the Link already holds.
					if (sz != bufSize) {
						byte B2[] = new byte[sz];
						System.arraycopy(inBuf,0,B2,0,sz);
						Link.push(B2);
					} else {
						Link.push(inBuf); 
						inBuf = new byte[bufSize];
					}
					return Link.isListening();
				}
				return true;
			} catch (Exception y) {
				System.out.println ("comInteract read err " + y);
				y.printStackTrace();
				stop(); return false;
			}
		} else { return false; }
	}		

	@Override
	public void sendKeepAlive() { }

	@Override
	public void cleanup() { } 
	@Override
	public Object getProperty(String N) { return null;	}
	@Override
	public void setTimeout(int timeout) { }

	@Override
	public boolean write(int a) {
		// Only the low 8 bits are written: 0x141 writes 0x41.
		System.out.write((byte)a);
		return isAlive();
	}

	
	@Override
	public boolean write(byte[] B) {
			if (B!=null) { 
				if (B.length > 0) {
					try {
						System.out.write(B);
						return true; } 
					catch (Exception y) { 
						System.out.println("comInteract Err " + y);
						stop(); 
					}
				}
			}
			return isAlive();
	}
	
	@Override
	public boolean write(ByteBuffer B) {
		return write(BBtoB(B));
	}
	
	@Override
	public boolean inZip(boolean mode) { return false; }
	@Override
	public boolean outZip(boolean mode) { return false; }

	public byte [] BBtoB(ByteBuffer B1) {
		// A position above 0 is taken as a buffer still being filled, and flip makes the limit
		// that position. After putting 5 bytes into a 16-byte buffer the result has 5 bytes. A
		// position of 0 copies everything up to the current limit. The get call leaves position at
		// limit.
		if (B1.position() > 0) { B1.flip(); }			
		byte[] C = new byte[B1.limit()];
		
		B1.get(C);
		return C;
	}


}
