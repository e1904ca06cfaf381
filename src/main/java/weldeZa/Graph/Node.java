/*
 * Represents a vertex of a 3D graph. Each vertex holds a voxel coordinate, a type code (ROOT,
 * END_POINT, JUNCTION, or 0 when unset) and two parallel adjacency lists, where the neighbour at
 * index i is reached through the edge at index i. Equality and hashing use only the coordinate, so
 * list lookups treat distinct Node objects at the same position as the same node. Values such as
 * radius, lengths, distance from root, predecessor and the done and visited flags are plain fields
 * set by callers; the class itself reads only DistFromRoot and Radius, and only for logging. The
 * static MergeNode collapses a cluster of nodes into one representative and moves the outside
 * links onto it.
 */
package weldeZa.Graph;

import ij.IJ;

import java.util.ArrayList;

public class Node {
     
     private boolean included_tree;
     private Point3D coordinate;
     public static final byte ROOT = 1;
     public static final byte END_POINT = 2;
     public static final byte JUNCTION = 3;
     private byte type;
     /**
      * Other members of the cluster this node was merged with, filled by MergeNode; it never
      * contains the node itself.
      */
     private ArrayList<Node> MergedNode;
     /**
      * Kept index-aligned with ConnectedEdge: entry i of each list describes the same link, and
      * PrintConnectedNodeList and MergeNode pair them by index.
      */
     private ArrayList<Node> ConnectedNode;
     private ArrayList<Edge> ConnectedEdge;
     private double Radius;
     private double TotalLength;
     private double DistFromRoot;
     private boolean done = false;
     private Node From = null;
     private boolean visited = false;
     private boolean merged;
     private float TotalVesselResistance = 0;
     private double TotalWeight = 0;
     
     public Node(int x,int y,int z) {
            coordinate = new Point3D(x,y,z);
            this.type = 0;
            MergedNode = new ArrayList<Node>();
            ConnectedNode = new ArrayList<Node>();
            ConnectedEdge = new ArrayList<Edge>();
            // Only this constructor starts TotalLength and DistFromRoot at Double.MAX_VALUE; the
            // typed constructor leaves both at the default 0.0.
            TotalLength = Double.MAX_VALUE;
            DistFromRoot = Double.MAX_VALUE;
            merged = false;
            included_tree = false;
     }
     
     public Node(int x,int y,int z,byte type) {
            coordinate = new Point3D(x,y,z);
            this.type = type;
            MergedNode = new ArrayList<Node>();
            ConnectedNode = new ArrayList<Node>();
            ConnectedEdge = new ArrayList<Edge>();
            merged = false;
            included_tree = false;
     }
     
     public void SetIncludedTree(boolean b){
            included_tree = b;
     }
     
     public boolean GetIncludedTree(){
            return included_tree;
     }
     
     public void SetMerged(boolean b){
            merged = b;
     }
     
     public boolean GetMerged(){
            return merged;
     }
     
     public void AddMergedNode(Node n){
            MergedNode.add(n);
     }
     
     public Node GetMergedNode(int n){
            return MergedNode.get(n);
     }
     
     public int GetMergedNodeSize(){
            return MergedNode.size();
     }
     
     public void SetRadius(double r){
            Radius = r;       
     }
     
     public double GetRadius(){
            return Radius;
     }
     
     public void SetTotalVesselResistance(float r){
            TotalVesselResistance = r;
     }
     
     public float GetTotalVesselResistance(){
            return TotalVesselResistance;
     }
     
     public int GetConnectedNodeSize(){
            return ConnectedNode.size();
     }
     
     public Node GetConnectedNode(int i){
            return ConnectedNode.get(i);
     }
       
     public Edge GetConnectedEdge(int i){
            return ConnectedEdge.get(i);
     }
     
     /**
      * Returns the first stored edge for which CheckConnectedLoopNode(e) holds, or null; the match
      * is decided by Edge, not by equals.
      */
     public Edge CheckIncludedEdge(Edge e){
            for(int i = 0;i < ConnectedEdge.size();i++){
                   if(ConnectedEdge.get(i).CheckConnectedLoopNode(e)){
                          return ConnectedEdge.get(i);
                   }
            }
            return null;
     }
     
     /**
      * Returns the stored instance that equals n by coordinate, which may be a different object
      * from n, or null if there is none.
      */
     public Node CheckIncludedNode(Node n){
            for(int i = 0;i < ConnectedNode.size();i++){
                   if(ConnectedNode.get(i).equals(n)){
                          return ConnectedNode.get(i);
                   }
            }
            return null;
     }
     
     /**
      * Adds n only if no neighbour at the same coordinate is present. It never touches
      * ConnectedEdge, so the caller must add the matching edge at the same index.
      */
     public boolean AddNode(Node n){
            if(ConnectedNode.contains(n)){
                   return false;
            }else{
                   ConnectedNode.add(n);
                   return true;
            }
     }
     
     /**
      * Removes the first neighbour equal to n by coordinate. The edge at that position stays, so
      * pair this call with RemoveEdge to keep the lists aligned.
      */
     public boolean RemoveNode(Node n){
            if(ConnectedNode.contains(n)){
                   ConnectedNode.remove(n);
                   return true;
            }else{
                   return false;
            }
     }
     
     /**
      * Out-of-range indices, including negatives, return false instead of throwing.
      */
     public boolean RemoveNode(int i){
            if(i >= ConnectedNode.size() || i < 0){
                   return false;
            }else{
                   ConnectedNode.remove(i);
                   return true;
            }
     }
     
     /**
      * Rejects an edge that is already present. Otherwise, if an existing edge matches e through
      * CheckConnectedLoopNode, CompEdgeWeight chooses between the two and only one of them is
      * kept.
      */
     public boolean AddEdge(Edge e) {
            if (ConnectedEdge.contains(e)) {
                   return false;
            } else {
                   for (int i = 0; i < ConnectedEdge.size(); i++) {
                          if (ConnectedEdge.get(i).CheckConnectedLoopNode(e)) {
                                 Edge tempe = ConnectedEdge.get(i).CompEdgeWeight(e);
                                 // The existing edge wins: e is marked out of the tree and is not
                                 // stored.
                                 if (tempe.equals(ConnectedEdge.get(i))) {
                                        e.SetIncludedTree(false);
                                        return false;
                                 }
                                 else{
                                         // The edge returned by CompEdgeWeight replaces the old
                                         // one at the same index i, so the pairing with
                                         // ConnectedNode at i is kept. The old edge is marked out
                                         // of the tree.
                                         ConnectedEdge.get(i).SetIncludedTree(false);
                                         ConnectedEdge.remove(i);
                                         ConnectedEdge.add(i, tempe);
                                         return true;
                                 }
                          }
                   }
                   // With no matching edge, e is appended at the end, just as AddNode appends its
                   // node.
                   ConnectedEdge.add(e);
                   return true;
            }
     }
     
     public boolean RemoveEdge(Edge e){
            if(ConnectedEdge.contains(e)){
                   ConnectedEdge.remove(e);
                   return true;
            }else{
                   return false;
            }
     }
     
     public boolean RemoveEdge(int n){
            if(n >= ConnectedEdge.size() || n < 0){
                   return false;
            }else{
                   ConnectedEdge.remove(n);
                   return true;
            }
     }
     
     public Point3D GetCoordinate(){
            return coordinate;
     }
     
     public boolean SetType(byte type){
            // Accepts 0 to 3: 0 is the unset value from the three-argument constructor, and 1 to 3
            // are the named constants.
            if(type < 0 || type > 3){
                   return false;
            }
            this.type = type; 
            return true;
     }
     
     public byte GetType(){
            return type;
     }
     
     public void SetTotalLength(double dist){
            TotalLength = dist;
     }
     
     public double GetTotalLength(){
            return TotalLength;
     }
     
     public void SetTotalWeight(double w){
            TotalWeight = w;
     }
     
     public double GetTotalWeight(){
            return TotalWeight;
     }
     
     public void SetDistFromRoot(double dist){
            DistFromRoot = dist;
     }
     
     public double GetDistFromRoot(){
            return DistFromRoot;
     }
     
     public void SetDone(boolean b){
            done = b;
     }
     
     public boolean GetDone(){
            return done;
     }
     
     public void SetVisited(boolean b){
            visited = b;
     }
     
     public boolean GetVisited(){
            return visited;
     }
     
     public void SetFrom(Node n){
            From = n;
     }
     
     public Node GetFrom(){
            return From;
     }
     
     public void PrintDistAndRad(){
            String str = null;

            // For type 0 no prefix is assigned, and string concatenation then prints null.
            if(type == ROOT) str = "ROOT:      ";
            if(type == END_POINT) str = "END_POINT: ";
            if(type == JUNCTION) str = "JUNCTION:  ";
            IJ.log(str+"\t"+this+"\t"+DistFromRoot+"\t"+Radius);
     }
     
     public void PrintConnectedNodeList(){
            // Refuses to print when the two lists differ in size, since the loop below pairs them
            // by index.
            if(ConnectedNode.size() != ConnectedEdge.size()){
                   IJ.log("different number of Node and Edge");
                   return;
            }
            
            String NodeListStr = null;
            
            if(type == ROOT) NodeListStr = "ROOT:      "+this.toString();
            if(type == END_POINT) NodeListStr = "END_POINT: "+this.toString();
            if(type == JUNCTION) NodeListStr = "JUNCTION:  "+this.toString();
            
            for(int i = 0;i < ConnectedNode.size();i++){
                   NodeListStr = NodeListStr+"\t->\t" +ConnectedNode.get(i)+ConnectedEdge.get(i);
            }
            
            IJ.log(NodeListStr);
     }
     
     /**
      * Compares only the coordinates through Point3D.equals; type, links and flags are ignored.
      */
     public boolean equals(Object o){
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Node n = (Node) o;
            return coordinate.equals(n.coordinate);  
     }
     
     /**
      * Consistent with equals because it hashes only the coordinate; a null coordinate contributes
      * 0.
      */
     public int hashCode() {
            int hash = 7;
            hash = 47 * hash + (this.coordinate != null ? this.coordinate.hashCode() : 0);
            return hash;
     }
     
     /**
      * Prints only the coordinate, so logs show neither the type nor the links.
      */
     public String toString(){
            return coordinate.toString();
     }
     
     /**
      * Returns the angle in degrees between the vectors n1->n2 and n2->n3, so 0 means the path
      * continues straight. Example: (0,0,0), (1,0,0), (1,1,0) give the vectors (1,0,0) and
      * (0,1,0); their dot product is 0, acos 0 is pi/2, and the result is 90. If two consecutive
      * nodes coincide, numerator and denominator are both 0 and the result is NaN.
      */
     public static float CalcAngle(Node n1,Node n2,Node n3){
        double[] v1 = new double[3];
        double[] v2 = new double[3];
        v1[0] = n2.coordinate.GetX() - n1.coordinate.GetX();
        v1[1] = n2.coordinate.GetY() - n1.coordinate.GetY();
        v1[2] = n2.coordinate.GetZ() - n1.coordinate.GetZ();
        v2[0] = n3.coordinate.GetX() - n2.coordinate.GetX();
        v2[1] = n3.coordinate.GetY() - n2.coordinate.GetY();
        v2[2] = n3.coordinate.GetZ() - n2.coordinate.GetZ();
        float denominator = (float) Math.sqrt((v1[0]*v1[0]+v1[1]*v1[1]+v1[2]*v1[2])*(v2[0]*v2[0]+v2[1]*v2[1]+v2[2]*v2[2]));
        float numerator = (float) (v1[0]*v2[0]+v1[1]*v2[1]+v1[2]*v2[2]);
        float ans = (float) Math.acos(numerator/denominator);
        ans = (float) (ans*(360/(2*Math.PI)));
        return ans;
     }
     
     /**
      * Picks as representative the member closest to the centroid, moves every outside link of
      * every member onto it, and marks all members as merged. It returns true whenever it
      * completes; an empty list throws at MergeNodeList.get(0).
      */
     public static boolean MergeNode(ArrayList<Node> MergeNodeList){
        double sumx = 0,sumy = 0, sumz = 0;
        ArrayList<Node> ConnectNode = new ArrayList<Node>();
        ArrayList<Edge> ConnectEdge = new ArrayList<Edge>();
        
        for(int i = 0;i < MergeNodeList.size();i++){
            sumx += MergeNodeList.get(i).GetCoordinate().GetX();
            sumy += MergeNodeList.get(i).GetCoordinate().GetY();
            sumz += MergeNodeList.get(i).GetCoordinate().GetZ();
        }
        sumx /= MergeNodeList.size();
        sumy /= MergeNodeList.size();
        sumz /= MergeNodeList.size();
        
        double mindif = Double.MAX_VALUE;
        int index_med = 0;
        // Squared distance is enough for the comparison, and the strict > keeps the first member
        // on ties. Example: x = 0, 2 and 10 give centroid 4 and squared distances 16, 4 and 36, so
        // the node at 2 is chosen.
        for(int i = 0;i < MergeNodeList.size();i++){
            double difx = sumx - MergeNodeList.get(i).GetCoordinate().GetX();
            double dify = sumy - MergeNodeList.get(i).GetCoordinate().GetY();
            double difz = sumz - MergeNodeList.get(i).GetCoordinate().GetZ();
            double dist = difx*difx+dify*dify+difz*difz;
            if(mindif > dist){
                mindif = dist;
                index_med = i;
            }
        }
        
        Node Nmed = MergeNodeList.get(index_med);
        for(int i = 0;i < MergeNodeList.size();i++){
            Node interestn = MergeNodeList.get(i);
            // Each outside edge of a member is lengthened by that member's distance to the
            // representative; for the representative itself this adds 0.
            float addlength = (float) Point3D.Distance(interestn.GetCoordinate(), Nmed.GetCoordinate());
            // Reads node j and edge j together, relying on the lists being index-aligned. A
            // neighbour linked to several members is collected once per link.
            for(int j = 0;j < interestn.GetConnectedNodeSize();j++){
                Node tempn = interestn.GetConnectedNode(j);
                Edge tempe = interestn.GetConnectedEdge(j);
                if(!MergeNodeList.contains(tempn)){
                    ConnectNode.add(tempn);
                    ConnectEdge.add(tempe);
                    tempe.SetLength(tempe.GetLength()+addlength);
                }
            }
        }
        // Removing edge 0 and node 0 together empties both lists without breaking their alignment.
        // Members end up with no links at all, including their links to each other.
        for(int i = 0;i < MergeNodeList.size();i++){
            Node interestn = MergeNodeList.get(i);
            while(interestn.GetConnectedNodeSize() > 0){
                interestn.RemoveEdge(0);
                interestn.RemoveNode(0);
            }
        }
        for(int i = 0;i < ConnectNode.size();i++){
            Node tempn = ConnectNode.get(i);
            Edge tempe = ConnectEdge.get(i);
            
            // Drops only the first link from this neighbour into the cluster and then stops. A
            // neighbour collected several times loses one link per occurrence.
            for(int n = 0;n < tempn.GetConnectedNodeSize();n++){
                if(MergeNodeList.contains(tempn.GetConnectedNode(n))){
                    tempn.RemoveNode(n);
                    tempn.RemoveEdge(n);
                    break;
                }
            }
            
            // ChangeConnectedNode receives the neighbour and the representative before the edge is
            // registered on both ends. AddNode ignores a neighbour that is already present, and
            // AddEdge may keep an existing matching edge instead of this one.
            tempe.ChangeConnectedNode(tempn, Nmed);
            Nmed.AddNode(tempn);
            Nmed.AddEdge(tempe);
            tempn.AddNode(Nmed);
            tempn.AddEdge(tempe);
        }
        // Every member, the representative included, is flagged as merged and records all the
        // other members.
        for(int i = 0;i < MergeNodeList.size();i++){
            Node tempn = MergeNodeList.get(i);
            tempn.SetMerged(true);
            for(int j = 0;j < MergeNodeList.size();j++){
                if(i != j){
                    tempn.AddMergedNode(MergeNodeList.get(j));
                }
            }
        }
        
        return true;
    }

}
