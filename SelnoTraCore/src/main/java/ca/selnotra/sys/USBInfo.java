package ca.selnotra.sys;

import ca.selnotra.data.Node;
import ca.selnotra.util.QuickRead;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * USB tree of this machine from sysfs (/sys/bus/usb/devices): each bus, its devices and the
 * devices behind hubs. Empty where nothing can be read (other systems, containers).
 */
public class USBInfo {

	public static String Version="SelnoTra USBInfo 0.1.0 2026-12-17";

	public static boolean debug=false;

	/** Node "USB" {bus:{Spec, Speed, Power, Wires:{device:{same...}}}, Duration} */
	public static Node getUSBInfo(){
		long t=System.currentTimeMillis();
		Node N=Node.makeDataNode("USB");
		File[] B=new File("/sys/bus/usb/devices").listFiles();
		if(B!=null){
			Arrays.sort(B);
			for(File D:B)
				if(D.getName().startsWith("usb"))
					device(N,D,"Bus "+D.getName().substring(3));
		}
		N.addChild("Duration",System.currentTimeMillis()-t);
		return N;
	}

	static String read(File D,String name){
		String S=QuickRead.readFile(new File(D,name).getPath());
		return S==null?"":S.trim();
	}

	static void device(Node P,File D,String label){
		String prod=read(D,"product");
		String man=read(D,"manufacturer");
		String key=label+" "+(man.isEmpty()?"":man+" ")+(prod.isEmpty()?read(D,"idVendor")+":"+read(D,"idProduct"):prod);
		Node E=P.addChild(key.trim(),new Hashtable(5));
		E.addChild("Spec","USB "+read(D,"version"));
		E.addChild("Speed",read(D,"speed")+" Mb/s");
		E.addChild("Power",read(D,"bMaxPower"));
		File[] C=D.listFiles((F)->F.getName().matches("\\d+-[\\d.]+"));
		if(C!=null&&C.length>0){
			Arrays.sort(C);
			Node W=E.addChild("Wires",new Hashtable(5));
			for(File F:C)
				device(W,F,F.getName());
		}
	}
}
