/*
 * Compares what LocalSystem, SysMonitor, StorageInfo and coreItemsList report with what the JVM
 * and operating system give directly: this JVM's process handle, the owner of a fresh temp file,
 * the OS memory bean and the temp folder's file store.
 */
package ca.selnotra.sys;

import ca.selnotra.boot.coreItemsList;
import ca.selnotra.core.monit.SysMonitor;
import ca.selnotra.data.Node;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

/** System information read from this machine. */
class LocalSystemTest {

    LocalSystem L = LocalSystem.getLocalSys();

    @Test
    void processTableHoldsThisJvm() {
        assertTrue(L.loadProcesses());
        SysProcess P = L.getByPid(ProcessHandle.current().pid());
        assertEquals("java", P.ShortCommand);
        // parent().get() throws if the JVM has no visible parent process.
        assertEquals((long) ProcessHandle.current().parent().get().pid(), P.ppid);
        assertTrue(P.isAlive());
        assertTrue(P.curMem > 0 && P.curTime > 0);
        assertSame(P, L.getCurrentProcess());
        Node T = L.top10Processes();
        // _Count must equal the length of getPIDs() from the same load.
        assertEquals((long) L.getPIDs().length, T.getChild("_Count").getValueAsLong());
    }

    @Test
    void usersAndGroupsFromTheSystem() throws Exception {
        // A new temp file is owned by this process's user and group, so its unix:uid and unix:gid
        // give the ids to expect; the unix attribute view exists only on Unix-like systems.
        File F = File.createTempFile("ugid", ".tmp");
        int uid = (Integer) Files.getAttribute(F.toPath(), "unix:uid");
        int gid = (Integer) Files.getAttribute(F.toPath(), "unix:gid");
        F.delete();
        SysUser U = L.getUser(System.getProperty("user.name"));
        assertEquals(uid, U.uid);
        SysGroup G = L.getGroup(gid);
        assertTrue(U.isMemberOf(G.Name));
        assertFalse(U.isMemberOf("no-such-group-x"));
        assertSame(U, L.getUser(uid));
        assertTrue(L.getNextUID(uid) != uid);
    }

    @Test
    void memoryCpuAndStorage() throws Exception {
        com.sun.management.OperatingSystemMXBean O = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long[] M = L.getMemStats();
        assertEquals(O.getTotalMemorySize(), M[0]);
        // M[0] must match the OS bean's total memory; M[1] must lie strictly between zero and that
        // total.
        assertTrue(M[1] > 0 && M[1] < M[0]);
        double c = L.cpuLoad();
        assertTrue(c >= 0 && c <= 1);
        assertTrue(L.systemBootTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && !L.systemBootTime().startsWith("0000"));
        Node S = SysMonitor.getDiskInfo();
        // The disk report must hold a child named by the temp folder's file store type.
        assertNotNull(S.getChild(Files.getFileStore(new File(System.getProperty("java.io.tmpdir")).toPath()).type()));
        assertTrue(StorageInfo.testSpeeds().getChild("TempWrite").getValueAsLong() > 0);
        Node I = SysMonitor.getStaticInfo().getChild("System");
        assertEquals(M[0], I.getChild("SysMemory").getValueAsLong());
        assertNotNull(I.getChild("CPU").getValueAsString());
    }

    @Test
    void itemCatalogueGroupsItemsByType() throws Exception {
        // makeReport gets the path of the folder or jar that coreItemsList was loaded from.
        coreItemsList.makeReport(new File(coreItemsList.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath());
        Hashtable T = coreItemsList.getCoreItems();
        boolean tcp = false;
        // Each value is itself a table keyed by class name; tcpServer must appear under at least
        // one of them.
        for (Object K : T.values()) tcp |= ((Hashtable) K).containsKey("ca.selnotra.ip.tcpServer");
        assertTrue(tcp, "" + T.keySet());
        for (Thread t : Thread.getAllStackTraces().keySet())   // a handler made with no link ends its thread
            if (t.getName().startsWith("H_")) { t.join(5000); assertFalse(t.isAlive(), t.getName()); }
    }
}
