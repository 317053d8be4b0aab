package ca.selnotra.sys;

import ca.selnotra.data.Node;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.Hashtable;

/**
 * Storage of this machine: every mounted file store with a size, grouped by file system type,
 * and a quick write / read speed test in the temporary folder.
 */
public class StorageInfo {

	public static String Version="SelnoTra StorageInfo 0.1.0 2026-12-17";

	public static boolean debug=false;

	/** Node "Storage" {type:{mount:{Mount, Flags, Total, Free, Used, PercentUse}}} */
	public static Node getStorage(){
		Node N=Node.makeDataNode("Storage");
		for(FileStore F:FileSystems.getDefault().getFileStores())
			try{
				long tot=F.getTotalSpace();
				if(tot<=0)
					continue;
				long free=F.getUsableSpace();
				long used=tot-F.getUnallocatedSpace();
				// FileStore.toString() is "mount (name)"
				String S=F.toString();
				String mount=S.endsWith(")")&&S.contains(" (")?S.substring(0,S.lastIndexOf(" (")):S;
				Node G=N.getChild(F.type());
				if(G==null)
					G=N.addChild(F.type(),new Hashtable(5));
				Node E=G.addChild(mount,new Hashtable(7));
				E.addChild("Mount",mount);
				E.addChild("Flags",(F.isReadOnly()?"ro ":"rw ")+F.name());
				E.addChild("Total",tot);
				E.addChild("Free",free);
				E.addChild("Used",used);
				E.addChild("PercentUse",used*100/tot);
			}catch(Exception e){
				if(debug)
					System.out.println("StorageInfo "+F+" "+e);
			}
		return N;
	}

	/** Node "DiskSpeed" {label: bytes per second} for an 8 MB file in java.io.tmpdir */
	public static Node testSpeeds(){
		Node N=Node.makeDataNode("DiskSpeed");
		File T=null;
		try{
			T=File.createTempFile("pjspeed",".tmp");
			byte[] B=new byte[1<<20];
			for(int i=0;i<B.length;i++)
				B[i]=(byte)i;
			int mb=8;
			long t0=System.nanoTime();
			try(RandomAccessFile R=new RandomAccessFile(T,"rw")){
				for(int i=0;i<mb;i++)
					R.write(B);
				R.getFD().sync();
			}
			long t1=System.nanoTime();
			try(RandomAccessFile R=new RandomAccessFile(T,"r")){
				for(int i=0;i<mb;i++)
					R.readFully(B);
			}
			long t2=System.nanoTime();
			N.addChild("TempWrite",(long)mb*B.length*1000000000L/Math.max(1,t1-t0));
			N.addChild("TempRead",(long)mb*B.length*1000000000L/Math.max(1,t2-t1));
		}catch(Exception e){
			if(debug)
				System.out.println("StorageInfo speed "+e);
		}
		if(T!=null)
			T.delete();
		return N;
	}
}
