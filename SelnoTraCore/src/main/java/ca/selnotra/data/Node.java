/*
 * Builds a tree of named values in which each node holds a scalar, a Hashtable of named children,
 * or a Vector of list items, and ValueType records which. addChild creates the Hashtable on first
 * use and records child names in first-insertion order in Names. addItem creates the Vector and
 * turns arrays into nested Vectors through ArrToItems. setValue decides by what Value already
 * holds. setType classifies by class name. getValue and getChild walk '.'-separated paths, and
 * describe and toString render the tree, using Parent links for depth.
 */
package ca.selnotra.data;

import ca.selnotra.util.SortBox;
import ca.selnotra.util.StringUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serializing a node requires every object stored in Value, in its children or in its items to be
 * serializable as well, because the default Java serialization would otherwise fail when writing
 * the tree.
 */
public class Node  implements Serializable {

    public static String Version = "0.6.2 2023-10-25";
    public static String WHAT = "The foundational data.Node";
    public String Name = null;
    public Object Value = null;
    /**
     * Holds one of the Val_* constants, which also index nodeType. setType, addChild and addItem
     * assign it, and getChildCount, toString and describe branch on it.
     */
    public int  ValueType = 0;  // String, Node, Vector
    /**
     * Set by addChild and addItem (the latter only for Node items) and cleared by removeChild.
     * getLevel and getFullName follow it upward to the root.
     */
    public Node Parent = null;
    public int  depth = 0;
    /**
     * Child names in first-insertion order, kept in step with the Hashtable keys by addName,
     * removeName and setName. getChildNames hands out this same array, so callers see later
     * changes only through a fresh call.
     */
    String[] Names = new String[0];


    /**
     * Get an item and any successive children or list items from this node.
     *
     * Use '.' to separate values for successive children, [x] to denote list indexes.
     *
     * @param Seq : From here, which many contain a '.' No chance of deep-test for containing object
     * @return The Object value.
     */
    public Object getValue( String Seq ) {
        // A null path returns this node's own Value.
        if ( Seq == null ) { return Value; }  // Unusual Case
        if ( Seq.contains(".") ) {
            // X holds the path parts as ParseIt splits them on '.'; each part names one child
            // level.
            String[] X = StringUtils.ParseIt( Seq, "." );
            Node N = this;
            for ( int i = 0; i < X.length; i++) {
                int idx = -1;
                if ( X[i].contains("[")) {
                    int p = X[i].indexOf("[");
                    // A part such as "list[2]" gives idx 2 and child name "list". A non-numeric
                    // index throws NumberFormatException out of getValue, because this parse sits
                    // outside the try below.
                    idx = Integer.parseInt(X[i].substring(p + 1 , X[i].indexOf("]",p)));
                    N = N.getChild(X[i].substring(0,p));
                }
                else {
                    N = N.getChild(X[i]);
                }

                // Any missing child along the path ends the lookup with null.
                if (N == null) {
                    return null;  // Not Found
                }
                if (idx > -1) {
                    try {
                        // With an index, the item comes from that child's Vector. If this is the
                        // last part, the raw item is returned, which may be a Node, a Vector or a
                        // scalar.
                        Object O = N.getItem(idx);
                        if (i==X.length-1) return O;

                        // todo -- Do while deeper and subarrays
                        try {
                            // A Node item becomes the node from which the next part is looked up.
                            N = (Node) O;
                        }
                        // Search a Node array containing Children, for name of next part
                        catch (Exception n) {
                            try {
                                // For a Node[] item, the next part names an element. The match
                                // consumes that part through i++, so "a.b[0].c" returns the Value
                                // of the element named "c". If several elements share the name,
                                // the last one wins.
                                Node[] B = (Node[]) O;
                                Node R = null;
                                for ( int j=0; j < B.length; j++) {
                                    if ( B[j].Name.equals(X[i+1]) ) {
                                        R=B[j];
                                    }
                                }
                                if (R==null) return null;
                                i++;
                                N=R;
                            }

                            // A List, Table, or Array (that is not a Node Array)
                            catch (Exception m) {
                                // For any other item type, N stays the indexed child, and the next
                                // part is looked up among that child's own children.
                                System.out.println("SubArray not supported yet " + X[i] );
                            }
                        }
                    }
                    catch (Exception x) { return null; }
                }
                // When no index is involved, reaching the last part returns that child's Value.
                if ( i == X.length - 1) return N.Value;
            }
        }

        // See if any of its children match any
        if ( ValueType == Val_Node ) {
            // A plain name without a dot is matched against child names. A child is chosen when
            // Seq contains and ends with its name, so "xname" matches a child "name". The first
            // such child in Names order wins.
            String[] CC = getChildNames();
            if ( CC != null ) {
                for ( int i = 0; i < CC.length; i++) {
                    if ( Seq.contains(CC[i]) ) {
                        Node R = getChild(CC[i]);
                        if ( Seq.endsWith( R.Name)) {
                            return R.Value;
                        }
                    }
                }
            }
        }
        // See If Any of the Items match
        else if ( ValueType == Val_List) {
            @SuppressWarnings("unchecked")
            Vector<Object> N = (Vector<Object>) getItems();
            // List items are matched the same way. An item that is not a Node fails the cast and
            // is skipped.
            for ( int i=0; i < N.size(); i++) {
                try {
                    Node R = (Node) getItem(i);
                    if ( Seq.contains(R.Name) ) {
                        if ( Seq.endsWith( R.Name)) {
                            return R.Value;
                        }
                    }
                }
                catch (Exception e) {}
            }
        }
        return null;
    }

    /**
     * Plain lookup that never creates missing children.
     */
    public Node getChild( String Seq ) {
        return getChild(Seq, false);
    }

    /**
     * Get a child by name; a '.' separated path walks down successive children.
     *
     * @param create : create missing children along a dotted path
     */
    public Node getChild( String Seq, boolean create ) {
        if ( Seq == null ) { return null; }
        if ( Seq.contains(".") ) {
            String[] X = StringUtils.ParseIt( Seq, "." );
            Node N = this;
            for ( int i = 0; i < X.length; i++) {
                Node P = N;
                N = N.getChild(X[i]);
                // Missing parts are created only when the parent has no value or already holds
                // children, so a scalar or list parent is never replaced. On an empty root,
                // getChild("a.b", true) creates "a" and then "b" and returns "b".
                if ( N == null && create && ( P.Value == null || P.ValueType == Val_Node ) ) {
                    N = P.addChild(X[i], null);
                }
                if ( N == null ) return null;
                if ( i == X.length - 1 ) return N;
            }
        }
        // A single name is looked up directly in the Hashtable. A null Value or a scalar or list
        // Value throws, and the catch turns that into null.
        try { return (Node) ((Hashtable) Value).get(Seq); }
        catch (Exception e) { return null; }
    }

    public boolean addChild(Node A) {
        // Refuses to make a node its own child, which would otherwise let getLevel recurse on
        // itself.
        if ( A == this ) return false;
        try {
            try {
                // A node that already holds a non-null list cannot take children, so the call
                // returns false. For other values the cast fails, is ignored, and execution falls
                // through.
                Vector V = (Vector) Value;
                if ( V != null ) { return false; }
            }
            catch (Exception e) {}
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> Childs = (Hashtable<String, Object>) Value;
            if ( Childs == null ) {
                Childs = new Hashtable<String, Object>(5);
                ValueType = Val_Node;
                Value=Childs;
            }
            // Dots are replaced because '.' separates path parts in getValue and getChild; "a.b"
            // is stored as "a_b".
            A.Name = StringUtils.ReplaceStr(A.Name, ".", "_");
            // A child with an existing name replaces the old entry in the table, while addName
            // keeps a single entry in Names.
            Childs.put( A.Name, A );
            addName(A.Name);
            A.Parent = this;
            return true;
        }
        catch (Exception t) {
            System.out.println("Value already set "+Value+" .. "+A.Name+" AddChild to "+Name);
            System.out.println("Exc : "+t.getLocalizedMessage());
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the new node even when addChild refused it; in that case the node has no Parent and
     * is not reachable from this node.
     */
    public Node addChild(String name, Object value ) {
        Node child = makeDataNode(name,value);
        addChild(child);
        return child;
    }
    public boolean removeChild( String N ) {

        Node X;
        try {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> Childs = (Hashtable<String, Object>) Value;
            if ( Childs == null ) { return false; }

            // Returns true only when a child of that name was removed. A list or scalar Value
            // fails the cast and yields false.
            X = (Node) Childs.remove(N);
            if ( X != null ) {
                X.Parent = null;
                removeName(N);
            }
        }
        catch (Exception e) {
            return false;
        }
        return ( X != null );
    }

    /**
     * When true, addName, removeName and setName return without changing anything.
     */
    private boolean nSkip = false;
    private void addName(String N) {
        if (debug) System.out.println("AddName " + N );
        if (nSkip)  return;
        // Duplicate names are ignored, so Names stays a list of distinct keys.
        for ( int i = 0; i < Names.length; i++) {
            if (Names[i].equals(N) ) return;
        }
        // Grows the array by exactly one slot, copying every entry, so adding n children costs
        // about n squared copies.
        String[] tgt = new String[Names.length + 1 ];
        if (Names != null ) {
            for (int i = 0; i < Names.length; i++) {
                tgt[i] = Names[i];
            }
        }
        tgt[tgt.length-1] = N;
        Names = tgt;
    }

    /**
     * Builds an array one shorter, copying the entries before and after the match: [a,b,c] with
     * "b" removed becomes [a,c]. removeChild calls it only after the table held N, so the name is
     * expected to be present.
     */
    private void removeName(String N) {
        if (debug) System.out.println("RemName " + N );
        if (nSkip)  return;

        int tgtl = ( Names.length > 0 ) ? Names.length - 1 : 0;
        String[] tgt = new String[tgtl];
        tgtl = -1;
        for ( int i = 0; i < Names.length; i++) {
            if ( Names[i].equals(N) ) {
                if (i > 0) {
                    for ( int j = 0; j < i; j++) {
                        tgt[j] = Names[j];
                    }
                }
                if (i <= tgt.length) {
                    for (int j = i; j < tgt.length; j++) {
                        tgt[j] = Names[j + 1];
                    }
                }
            }
        }
        Names = tgt;
    }

    /**
     * Renames in place. The parent's table key and the slot in Parent.Names both change, so the
     * child keeps its position in the order.
     */
    public void setName( String N ) {
        N=StringUtils.ReplaceStr(N, ".", "_");
        if (debug)  System.out.println("SetName "+N);
        if (nSkip)  return;
        if ( Parent != null ) {
            @SuppressWarnings("unchecked")
            Hashtable<String, Node> C = (Hashtable<String, Node>) Parent.Value;
            C.remove(Name);
            C.put(N,this);
            for ( int i = 0; i < Parent.Names.length; i++) {
                if (Parent.Names[i].equals(Name)) { Parent.Names[i]=N; }
            }
        }
        Name = N;
    }

    @SuppressWarnings("unchecked")
    public boolean addItem( Object O ) {
        try {
            // A Hashtable or scalar Value fails this cast. The catch then prints the state and
            // returns false.
            Vector<Object> List = (Vector<Object>) Value;
            if ( List == null ) {
                List = new Vector<Object>(5,4);
                ValueType = Val_List;
                Value = List;
            }
            // An array becomes one Vector item rather than several: adding int[]{1,2,3} appends a
            // single Vector of three Integers.
            List.addElement(ArrToItems(O));
            // Only Node items are linked back through Parent; the cast fails silently for other
            // items.
            try { ((Node) O).Parent = this; }
            catch (Exception e) {}
            return true;
        }
        catch (Exception t) {
            System.out.println("Value already set "+Value+" .. "+O+" AddToList to "+Name);
            System.out.println("Exc : "+t.getLocalizedMessage());
            t.printStackTrace();
            return false;
        }
    }


    public static Node makeDataNode(String N) {
        return makeDataNode(N,null);
    }

    /**
     * Returns null when the name is null. Because the new node has no Parent, setName only stores
     * the name with its dots replaced.
     */
    public static Node makeDataNode(String N, Object V) {
        Node res = null;
        if (N != null) {
            try {
                res = new Node();
                res.setName(N);
                if (V != null) {
                    // Value is stored directly, not through setValue, so an array passed here
                    // stays an array rather than being converted to Vectors.
                    res.Value = V;
                    res.setType();
                }
            }
            catch ( Exception e ) { }
        }
        return res;
    }

    /**
     * Static, so enabling it turns on tracing for every node.
     */
    public static boolean debug = false;
    public void setValue( Object V ) {
        if (debug) System.out.println("### "+Name+" setVal1 "+V+" -> "+Value+" "+ValueType);
        // With both values non-null, the outcome depends on the current Value. A Hashtable takes V
        // as a child. A Vector appends V as an item. A scalar is replaced by ArrToItems(V), so a
        // String value followed by setValue(new int[]{1,2}) yields a List of 1 and 2.
        if ( ( Value != null ) && ( V != null ) ) {
            try {
                try {
                    @SuppressWarnings("unchecked")
                    Hashtable<String,Object> H = (Hashtable<String,Object>) Value;
                    // If V is not a Node, this cast throws. The Vector cast then fails as well,
                    // and the children table is replaced by V at the inner catch.
                    addChild((Node)V);
                    return;
                }
                catch (Exception e) {
                    try {
                        @SuppressWarnings("unchecked")
                        Vector<Object> Z = (Vector<Object>) Value;
                        addItem(V);
                        if (debug) System.out.println("### "+Name+" setVal3 "+V+" -> "+Value+" "+ValueType);
                    }
                    catch (Exception e1) {
                        Value = ArrToItems(V);
                        setType();
                        return;
                    }
                }
                return;
            }
            catch (Exception e) {}
        }
        // When either value is null, V is stored as given, so arrays are not converted here.
        Value = V;
        setType();
        if (debug) System.out.println("### "+Name+" setVal2 "+V+" -> "+Value+" "+ValueType);
    }

    /**
     * Classifies by substring of the class name, so the order of the tests matters. Boolean is
     * tested before String, Integer maps to Val_Long, and Float maps to Val_Double. setType never
     * yields Val_Binary.
     */
    public void setType() {
        String C;
        try {
            // Resetting first means a null Value (whose getClass throws) or an unmatched class
            // leaves Val_Undefined.
            ValueType = Val_Undefined;
            C = Value.getClass().getName();
            if (C.contains("Boolean")) {
                ValueType = Val_Boolean;
            }
            else if (C.contains("String")) {
                ValueType = Val_String;
            }
            else if (C.contains("Long") || C.contains("Integer")) {
                ValueType = Val_Long;
            }
            else if (C.contains("Double") || C.contains("Float")) {
                ValueType = Val_Double;
            }
            else if (C.contains("Hashtable")) {
                ValueType = Val_Node;
            }
            else if (C.contains("Vector")) {
                ValueType =  Val_List;
            }
            else if (C.contains("dataTable")) {
                ValueType = Val_Tabular;
            }
            else if (C.contains("core.Item")) {
                ValueType = Val_Item;
            }

        } catch (Exception e) {}
    }

    /**
     * Returns non-arrays unchanged. Primitive arrays are boxed element by element into a Vector,
     * except that a byte[] is kept whole as one element and a char[] becomes one String.
     */
    public Object ArrToItems( Object O ) {
        if ( O == null ) return null;
        Vector<Object> res = new Vector<Object>( 15, 10);
        String CN = O.getClass().getName();
        if ( CN.startsWith("[") ) {
            if ( CN.startsWith("[J") ) {
                long[] XX = (long[]) O;
                for ( int j = 0; j < XX.length; j++) res.addElement(XX[j]);
            }
            else if ( CN.startsWith("[I") ) {
                int[] XX = (int[]) O;
                for ( int j = 0; j < XX.length; j++) res.addElement(XX[j]);
            }
            else if ( CN.startsWith("[D") ) {
                double[] XX = (double[]) O;
                for ( int j = 0; j < XX.length; j++) res.addElement(XX[j]);
            }
            else if ( CN.startsWith("[Z") ) {
                boolean[] XX = (boolean[]) O;
                for ( int j = 0; j < XX.length; j++) res.addElement(XX[j]);
            }
            else if ( CN.startsWith("[B") ) {
                res.addElement(O);
            }
            else if ( CN.startsWith("[C") ) {
                res.addElement(String.valueOf((char[]) O));
            }
            else if ( CN.startsWith("[F") ) {
                float[] XX = (float[]) O;
                for ( int j = 0; j < XX.length; j++) res.addElement(XX[j]);
            }
            else {
                // Object arrays are copied element by element, with nested arrays converted
                // recursively, so int[][]{{1,2},{3}} becomes a Vector holding Vector[1,2] and
                // Vector[3]. Null elements are dropped, and a short[] fails the cast and gives an
                // empty Vector.
                try {
                    Object[] XX = (Object[]) O;
                    for ( int j = 0; j < XX.length; j++) {
                        try {
                            if ( XX[j].getClass().getName().startsWith("[") ) {
                                res.addElement(ArrToItems(XX[j]));
                            }
                            else {
                                res.addElement( XX[j] );
                            }
                        }
                        catch (Exception e) {}
                    }
                }
                catch (Exception e) {}
            }
            return res;
        }
        else return O;
    }


    /**
     * Gives a one-line summary. "C[n]" counts children, "L[n]." is followed by the class of the
     * first item, and scalars show nodeType[ValueType]; a String value renders as "name:String".
     */
    public String toString() {
        String A = Name + ":";
        if ( ValueType == Val_Node ) {
            A += "C[" + ((Hashtable) Value).size() + "]";
        }
        else if ( ValueType == Val_List) {
            Vector V = getItems();
            A += "L[" + V.size() + "]";
            if ( V.size() > 0 ) {
                A += ".";
                try { A += V.elementAt(0).getClass().getSimpleName(); } catch( Exception g ) { A += "ClassErr"; }
            }
        }
        else if ( Value == null ) {
            A += "[null]";
        }
        else {
            A += nodeType[ValueType];
        }
        if ( A != null ) return A; // In any case, we know its good here


        int lvl = getLevel();
        String Tabs = lvl +  "";
        for ( int i = 0; i < lvl; i++ ) Tabs += "  ";
        String res = Tabs + " Type " + ValueType + "/" + nodeType[ValueType];
        String[] CH = getChildNames();
        int LI = getItemCount();
        res += " " + ((CH==null)?"-1":""+CH.length) + "//" + LI + " : " + Name + " = ";
        if ( CH != null ) {
            for ( int i = 0; i < CH.length; i++) {
                res += "\nCC" + i + " " + getChild(CH[i]);
            }
        }
        else if ( LI > -1 ) {
            for ( int i = 0; i < LI; i++) {
                res += "[" + i + "]=";
                Object O = getItem(i);
                String CN = O.getClass().getName();
                if ( CN.startsWith("[") ) {
                    res += "Array : " + CN + " " + O + "\n";
                    if ( CN.startsWith("[J") ) {
                        long[] XX = (long[]) O;
                        for ( int j = 0; j < XX.length; j++) res += "\n" + Tabs + "[" + i + "." + j + "] " + XX[j];
                    }
                    else if ( CN.startsWith("[I") ) {
                        int[] XX = (int[]) O;
                        for ( int j = 0; j < XX.length; j++) res += "\n" + Tabs + "[" + i + "." + j + "] " + XX[j];
                    }
                    else if ( CN.startsWith("[D") ) {
                        double[] XX = (double[]) O;
                        for ( int j = 0; j < XX.length; j++) res += "\n" + Tabs + "[" + i + "." + j + "] " + XX[j];
                    }
                    else if ( CN.startsWith("[Z") ) {
                        boolean[] XX = (boolean[]) O;
                        for ( int j = 0; j < XX.length; j++) res += "\n" + Tabs + "[" + i + "." + j + "] " + XX[j];
                    }
                    else {
                        try {
                            Object[] XX = (Object[]) O;
                            for ( int j = 0; j < XX.length; j++) res += "\n" + Tabs + "[" + i + "." + j + "] " + XX[j];
                        }
                        catch (Exception e) {}
                    }
                }
                else if ( CN.contains("dataNode") ) {
                    res += O + "\n";
                }
                else {
                    res += O + " ";
                }
            }
        }
        else {
            res += Value;
        }
        return res + "\n";
    }

    /**
     * Like toString, but scalars show their actual value after "=". A null first item throws here,
     * whereas toString catches it.
     */
    public String toStringV() {
        String A = Name + "=";
        if ( ValueType == Val_Node ) {
            A += "C[" + ((Hashtable) Value).size() + "]";
        }
        else if ( ValueType == Val_List) {
            Vector V = getItems();
            A += "L[" + V.size() + "]";
            if ( V.size() > 0 ) {
                A += "." + V.elementAt(0).getClass().getSimpleName();
            }
        }
        else if ( Value == null) {
            A += "[null]";
        }
        else {
            A += Value+"";
        }
        return A;
    }

    public String describe() { return describe(false); }
    /**
     * Indents two spaces per level from getLevel and recurses through children in Names order.
     */
    public String describe( boolean vals ) {
        String pad = "";
        for ( int i = 0; i < getLevel(); i++) {
            pad += "  ";
        }
        if (debug) System.out.println("D1 "+Name+" "+Value);
        String A = pad+((vals) ? toStringV() : toString());

        if ( ValueType == Val_Node ) {
            String[] CC = getChildNames();
            if (debug) System.out.println("D2 "+Name+" " +CC);
            // CC is the Names array itself, which starts empty and is only ever replaced by
            // another array.
            for ( int i = 0; i < CC.length; i++) {
                try {
                    if (debug) System.out.println(" - "+CC[i]);
                    if (CC[i] == null) {
                        A += "\n . . Null Child Error "+Name+"."+CC[i];
                    }
                    else A += "\n" + getChild(CC[i]).describe(vals);
                }
                catch (Exception u ) {
                    u.printStackTrace();
                }
            }
        }
        else if ( ValueType == Val_List) {
            for ( int i = 0; i < getItemCount(); i++) {
                Object N = getItem(i);
                if (debug) System.out.println("D3 "+Name+" - "+N);
                try {
                    // List items that are Nodes recurse. Any other item fails the cast and is
                    // printed with its index instead.
                    A += "\n" + ((Node) N).describe(vals);
                }
                catch ( Exception u ) {
                    A += "\n" + pad + "[" + i + "] " + getItem(i);
                }
            }
        }
        return  A;
    }
    public String getFullName() {
        // Joins names from the root down with dots, for example "Test.Parent.Child". Stored names
        // have no dots, so each dot marks one level.
        return ( Parent == null ) ? Name : Parent.getFullName() + "." + Name;
    }

    public int getLevel() {
        // Only a direct self-link is broken here; a longer Parent cycle would still recurse
        // without end.
        if ( Parent == this ) Parent = null;
        return ( Parent == null ) ? 0 : Parent.getLevel() + 1;
    }

    public String getValueAsString() {
        if ( Value != null ) { return "" + Value; }
        else { return null; }
    }

    public double getValueAsDouble() {
        // Only a Double value converts. A Float, a Long or null fails the cast or the unboxing and
        // gives 0.0.
        try { return (Double) Value; }
        catch ( Exception e ) { return 0d; }
    }

    public long getValueAsLong() {
        // Only a Long value converts. An Integer, although setType types it Val_Long, fails the
        // cast here, prints a trace and gives 0.
        try { return (Long) Value; }
        catch ( Exception y ) {
            System.out.println(">"+Value+"< "+(Value == null ? "null" : Value.getClass().getName()));
            y.printStackTrace();
            return 0L;
        }
    }
    public boolean getValueAsBoolean() {
        // Gives false for null or for any non-Boolean value.
        try { return (Boolean) Value; }
        catch ( Exception e ) { return false; }
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getChilds() {
        // Returns null for a list or scalar value, and also when Value is null.
        try { return (Hashtable<String, Object>) Value; }
        catch ( Exception e ) { return null; }
    }

    public int getChildCount() {
        // Decides by ValueType, so a node whose Value was never typed reports 0.
        if ( ValueType == Val_Node ) {
            return ((Hashtable) Value).size();
        }
        else return 0;
    }

    public Vector getItems() {
        try { return (Vector) Value; }
        catch ( Exception e ) { return null; }
    }

    /**
     * An index at or past the end gives null, while a negative index makes elementAt throw.
     */
    public Object getItem( int i ) {
        Vector Z = getItems();
        if ( Z != null ) {
            if ( i < Z.size() ) return Z.elementAt(i);
        }
        return null;
    }
    /**
     * Reaches into nested Vectors as ArrToItems builds them. After addItem(new
     * int[][]{{1,2},{3}}), getItem(0,1,0) returns 3. Any cast or range failure gives null.
     */
    public Object getItem( int i, int j ) {
        try { return ((Vector) getItem(i)).elementAt(j); }
        catch ( Exception e ) { return null; }
    }
    public Object getItem( int i, int j, int k ) {
        try { return ((Vector) getItem(i,j)).elementAt(k); }
        catch ( Exception e ) { return null; }
    }
    public Object getItem( int i, int j, int k, int l ) {
        try { return ((Vector) getItem(i,j,k)).elementAt(l); }
        catch ( Exception e ) { return null; }
    }

    /**
     * Later items shift down one place. A negative index throws from removeElementAt.
     */
    public boolean removeItem( int i ) {
        Vector Z = getItems();
        if ( Z != null ) {
            if ( i < Z.size() ) { Z.removeElementAt(i); return true; }
        }
        return false;
    }

    public int getItemCount() {
        Vector Z = getItems();
        if ( Z != null) return Z.size();
        else return 0;
    }

    @SuppressWarnings("unchecked")
    public String[] getChildList() {
        // Sorted by SortBox.sortKeys, unlike getChildNames, which keeps insertion order. Any
        // failure, such as a non-Hashtable value, gives null.
        try { return SortBox.sortKeys(getChilds()); }
        catch ( Exception e ) { return null; }
    }

    public String[] getChildNames() {
        return Names;
    }

    /**
     * Each constant indexes nodeType, so nodeType[Val_Long] is "Long".
     */
    public static int Val_Undefined = 0;
    public static int Val_String = 1;
    public static int Val_Node = 2;
    public static int Val_List = 3;
    public static int Val_Long = 4;
    public static int Val_Double = 5;
    public static int Val_Boolean = 6;
    public static int Val_Binary = 7;
    public static int Val_Tabular = 8;
    public static int Val_Item = 9;

    public static String[] nodeType = { "Undefined", "String", "data.Node", "List", "Long", "Double", "Boolean", "Binary", "dataTable", "core.Item" };

    /**
     * Builds Test, then Parent, then Child holding a string, and checks that
     * getValue("Parent.Child") on the root returns that same string. Returns 1 on success and 0
     * otherwise.
     */
    public static int pjTest() {
        String T = "It's Me";
        Node A = makeDataNode("Test");
        Node B = A.addChild( "Parent", null);
        B.addChild("Child", T);
        String D = (String) A.getValue("Parent.Child");
        if ( D.equals(T) ) return 1;
        else return 0;
    }


    public static void main( String[] args ) {
        // The result of the self-test is ignored, and the exit status is always 0.
        pjTest();
        System.exit(0);
    }
}
