/*
 * Builds a weighted graph from a 3D skeleton volume and prunes it into a vessel tree grown from a
 * chosen root. The constructor labels each skeleton voxel as a chain, end or junction point by
 * counting its 26-neighbours. It makes a Node for each end and junction voxel, picks the root near
 * the given coordinates, traces voxel chains between nodes into Edges, merges touching junctions
 * and weights the edges. Dijkstra must run next: it builds the least-resistance tree, sets branch
 * angles, can prune paths in DFS, and fills the masks that Display shows. GetTumorPass,
 * GetTumorPass2 and CutBendedEdge walk that tree from the root and paint root-to-leaf paths into
 * new stacks, so they too depend on Dijkstra's tree flags.
 */
package weldeZa.Graph;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.Stack;

import weldeZa.MyFilter.Morphology;

public class Graph {
	final boolean DEBUG = false;

	/**
	 * Node matched to the chosen root coordinates; it stays null when no root is found, and every
	 * traversal starts from it.
	 */
	private Node RootNode;
	/**
	 * End and junction nodes in the constructor's x, then y, then z scan order, with a converted
	 * root node appended last when one is needed.
	 */
	private ArrayList<Node> nodelist = new ArrayList<Node>();
	private ArrayList<Edge> edgelist = new ArrayList<Edge>();
	private int width, height, depth;
	/**
	 * Volumes indexed [z][y * width + x]. GraphData holds the labels below, DistData is the
	 * caller's radius volume kept by reference, TreeData and RemovedTreeData are the 255-valued
	 * masks of kept and pruned voxels, and SelectedNode marks voxels around nodes pruned in DFS.
	 */
	private short[][] GraphData, DistData, SelectedNode, TreeData, RemovedTreeData;
	/**
	 * Marks node and chain voxels already reached by SearchConnectedNode, so each voxel chain is
	 * traced from one end only.
	 */
	private boolean[][] VisitedPoint;
	
	/**
	 * Labels written into GraphData; they must stay distinct from each other and from zero, which
	 * marks background.
	 */
	private static final short EDGE_POINT = 64, JUNCTION_POINT = (short)128, END_POINT = (short)255;

	/**
	 * SkeletonData and DistData must both hold depth slices of width * height values; rootx, rooty
	 * and rootz give a position near which the root is searched.
	 */
	public Graph(short[][] SkeletonData,short[][] DistData,int widthin, int heightin, int depthin,int rootx, int rooty, int rootz){
		width = widthin;
		height = heightin;
		depth = depthin;
		this.DistData = DistData;

		GraphData = new short[depth][width * height];
		TreeData = new short[depth][width * height];
		RemovedTreeData = new short[depth][width * height];
		SelectedNode = new short[depth][width * height];
		VisitedPoint = new boolean[depth][width * height];

		//search edge,junction,end point
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				for (int z = 0; z < depth; z++) {
					if(SkeletonData[z][y * width + x] == 0) continue;
					// cnt counts skeleton voxels among the up to 26 neighbours that lie inside the
					// volume.
					int cnt = 0;
					for (int dx = -1; dx <= 1; dx++) {
						for (int dy = -1; dy <= 1; dy++) {
							for (int dz = -1; dz <= 1; dz++) {
								if (x + dx >= 0 && x + dx < width && y + dy >= 0
										&& y + dy < height && z + dz >= 0
										&& z + dz < depth && !(dx == 0 && dy == 0 && dz == 0)) {
									if (SkeletonData[z + dz][(y + dy) * width + x + dx] != 0){
										cnt++;
									}
								}
							}
						}
					}
					// Two neighbours make a chain voxel, one makes an end node, and every other
					// count, zero included, makes a junction node; an isolated voxel thus becomes
					// a junction with no edges.
					if (cnt == 2) {
						//edge point
						GraphData[z][y * width + x] = EDGE_POINT;
					} else if(cnt==1){
						//end point
						nodelist.add(new Node(x, y, z, (byte) 2));	
						// A node's radius is the distance value at its own voxel.
						double rad = (double) DistData[z][y * width + x];
						nodelist.get(nodelist.size() - 1).SetRadius(rad); //radius from center to vessel surface
						GraphData[z][y * width + x] = END_POINT;
					} else {
						//junction point
						nodelist.add(new Node(x, y, z, (byte) 3));
						double rad = (double) DistData[z][y * width + x];
						nodelist.get(nodelist.size() - 1).SetRadius(rad); //radius from center to vessel surface
						GraphData[z][y * width + x] = JUNCTION_POINT;
					}
				}
			}
		}

		//search the nearest end point from root 
		int dist = Integer.MAX_VALUE;
		int tempx=0, tempy=0, tempz=0;
		boolean root_found = false;
		for(int dx = -5; dx <= 5; dx++){
			for(int dy = -5; dy <= 5; dy++){
				for(int dz = -5; dz <= 5; dz++){
					if (rootx + dx >= 0 && rootx + dx < width && rooty + dy >= 0
							&& rooty + dy < height && rootz + dz >= 0
							&& rootz + dz < depth) {
						if(GraphData[rootz + dz][(rooty + dy) * width
							        				+ rootx + dx] == END_POINT){
							if(dist > Math.abs(dx) + Math.abs(dy) + Math.abs(dz)){
								dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
								root_found = true;
								tempx=dx;
								tempy=dy;
								tempz=dz;
							}
						}
					}
				}
			}	
		}
		//if no end point is found, search the nearest edge point and turn it into a junction point
		if(!root_found){
			dist = Integer.MAX_VALUE;
			for(int dx = -5; dx <= 5; dx++){
				for(int dy = -5; dy <= 5; dy++){
					for(int dz = -5; dz <= 5; dz++){
						if (rootx + dx >= 0 && rootx + dx < width && rooty + dy >= 0
								&& rooty + dy < height && rootz + dz >= 0
								&& rootz + dz < depth) {
							if(GraphData[rootz + dz][(rooty + dy) * width
							        				+ rootx + dx] == EDGE_POINT){
								if(dist > Math.abs(dx) + Math.abs(dy) + Math.abs(dz)){
									dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
									root_found = true;
									tempx=dx;
									tempy=dy;
									tempz=dz;
								}
							}
						}
					}
				}
			}
			
			if(root_found){
				GraphData[rootz + tempz][(rooty + tempy) * width
						+ rootx + tempx] = JUNCTION_POINT;
				nodelist.add(new Node(rootx + tempx, rooty + tempy, rootz + tempz, (byte) 3));
				double rad = (double) DistData[rootz + tempz][(rooty + tempy) * width
					+ rootx + tempx];
				nodelist.get(nodelist.size() - 1).SetRadius(rad); //radius from center to vessel surface
			}
		}

		// Without a root the constructor returns before MakeGraph, leaving RootNode null and no
		// edges.
		if(!root_found){
			IJ.error("Not found Root Node");
			return;	
		}

		//find extracted root point on nodelist
		rootx += tempx;
		rooty += tempy;
		rootz += tempz;
		// The matched node gets type 1, which keeps it out of the type 2 end-node checks of the
		// tumour methods and the type 3 junction checks of MergeNode, since MakeGraph runs after
		// this.
		for (int i = 0; i < nodelist.size(); i++) {
			Node TempNode = nodelist.get(i);
			Point3D TempP = TempNode.GetCoordinate();
			if (TempP.equals(new Point3D(rootx, rooty, rootz))) {
				TempNode.SetType((byte) 1);
				RootNode = nodelist.get(i);
			}
		}

		// Edges can only be traced once every node label is in GraphData, so this comes last.
		MakeGraph();
	}

	/**
	 * Edges are traced from each node in nodelist order before any merging, and every edge is
	 * weighted last with the same fixed parameters.
	 */
	private void MakeGraph(){
		for (int i = 0; i < nodelist.size(); i++) {
			Node CurrentNode = nodelist.get(i);
			SearchConnectedNode(CurrentNode);
		}

		IJ.log("\nStart Merge\n\n");
		MergeNode();

		IJ.log("\nStart Edge Weight Function\n\n");
		for (int i = 0; i < edgelist.size(); i++) {
			edgelist.get(i).CalcWeight(0f, 0f, 100f, 1.0f, 0.5f,false);
		}
	}

	/**
	 * Traces each voxel chain leaving n that has not been traced yet and records it as an Edge
	 * joining n to the node at the other end. Each unvisited labelled 26-neighbour starts one
	 * walk; a neighbour that is itself a node gives an edge with no voxels.
	 */
	private void SearchConnectedNode(Node n){
		int CurrentNodeX = n.GetCoordinate().GetX();
		int CurrentNodeY = n.GetCoordinate().GetY();
		int CurrentNodeZ = n.GetCoordinate().GetZ();
		
		int tempx = CurrentNodeX, tempy = CurrentNodeY, tempz = CurrentNodeZ;
		
		// Marking n first keeps later nodes from starting a walk straight onto it, while walks
		// from them can still end at it.
		VisitedPoint[CurrentNodeZ][CurrentNodeY * width
            				+ CurrentNodeX] = true;
		
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				for (int z = -1; z <= 1; z++) {
					if (CurrentNodeX + x >= 0 && CurrentNodeX + x < width
							&& CurrentNodeY + y >= 0
							&& CurrentNodeY + y < height && CurrentNodeZ + z >= 0
							&& CurrentNodeZ + z < depth
							&& !(x == 0 && y == 0 && z == 0)) {
						if ((GraphData[CurrentNodeZ
						                          	 + z][(CurrentNodeY + y) * width
						                          	    	 + CurrentNodeX + x] == EDGE_POINT
						                          	    	 && !VisitedPoint[CurrentNodeZ
						                          	    	                  + z][(CurrentNodeY + y) * width
						                          	    	                    	 + CurrentNodeX + x])
						                          	    	                  || (GraphData[CurrentNodeZ
						                          	    	                                + z][(CurrentNodeY + y) * width
						                          	    	                                     + CurrentNodeX + x] == JUNCTION_POINT
						                          	    	                                     && !VisitedPoint[CurrentNodeZ
						                          	    	                                                      + z][(CurrentNodeY + y) * width
						                          	    	                                                        	 + CurrentNodeX + x])
						                          	    	                                                     || (GraphData[CurrentNodeZ
						                          	    	                                                     	  + z][(CurrentNodeY + y) * width
						                          	    	                                                     	       	 + CurrentNodeX + x] == END_POINT
						                          	    	                                                     	       	 && !VisitedPoint[CurrentNodeZ
						                          	    	                                                     	                          + z][(CurrentNodeY + y) * width
						                          	    	                                                     	                               	 + CurrentNodeX + x])
						                          	    	                                                     	       	){

							// The temp coordinates are the walk position; it starts on the
							// neighbour and moves one voxel per step.
							tempx = CurrentNodeX + x;
							tempy = CurrentNodeY + y;
							tempz = CurrentNodeZ + z;

							// Each step adds the Euclidean length of a unit offset: 1 for a face,
							// sqrt 2 for an edge and sqrt 3 for a corner neighbour. Example: a
							// diagonal step (1,1,0) adds sqrt(2), about 1.414.
							float length = (float) Math.sqrt(Math.abs(x)
									+ Math.abs(y) + Math.abs(z));
							// voxcnt and sumrad start with the start node's own radius; the
							// running mean and the minimum then take in each voxel the walk steps
							// onto.
							short voxcnt = 1;
							double sumrad = (double) DistData[CurrentNodeZ][CurrentNodeY * width
								+ CurrentNodeX];
							double radmin = (double) DistData[CurrentNodeZ][CurrentNodeY * width
								+ CurrentNodeX];
							boolean selfconnection=false;
							int selfx=0, selfy=0, selfz=0;

							Edge tempedge = new Edge();

							// The walk goes on while it stands on a chain voxel and stops once it
							// has stepped onto an end or junction voxel.
							while (GraphData[tempz][tempy * width
									+ tempx] == EDGE_POINT) {

								// Only chain voxels go into the edge's coordinate list; the two
								// end nodes do not.
								tempedge.AddCoordinateList(new Point3D(tempx,
										tempy, tempz));
								VisitedPoint[tempz][tempy * width
								            				+ tempx] = true;
								boolean found = false;
								selfconnection=false;
								// Takes the first match in dx, dy, dz order: an unvisited chain
								// voxel, or any end or junction voxel other than the start node,
								// visited or not.
								outer: for (int dx = -1; dx <= 1; dx++){
									for (int dy = -1; dy <= 1; dy++){
										for (int dz = -1; dz <= 1; dz++) {
											if (tempx + dx >= 0
													&& tempx + dx < width
													&& tempy + dy >= 0
													&& tempy + dy < height
													&& tempz + dz >= 0
													&& tempz + dz < depth
													&& !(dx == 0 && dy == 0 && dz == 0)) {

												if (GraphData[tempz
												              	 + dz][(tempy + dy) * width
												              	       	 + tempx + dx] == EDGE_POINT
												              	       	 && !VisitedPoint[tempz
												              	       	                 + dz][(tempy + dy) * width
												              	       	                       	 + tempx + dx]){
													length += Math
															.sqrt(Math.abs(dx) + Math.abs(dy)
																	+ Math.abs(dz));
													tempx += dx;
													tempy += dy;
													tempz += dz;
													found = true;
													voxcnt++;
													sumrad += (double) DistData[tempz][tempy * width
	            				            				                  	       	+ tempx];
													if(radmin> (double) DistData[tempz][tempy * width
              				            				 	                  	       	+ tempx]){
														radmin =  (double) DistData[tempz][tempy * width
              				            				 	                  	       	+ tempx];
													}
												} else if ((GraphData[tempz
												                      	  + dz][(tempy + dy) * width
												                      	        + tempx + dx] == JUNCTION_POINT
												                      	        || GraphData[tempz
												                      	                     + dz][(tempy + dy) * width
												                      	                           + tempx + dx] == END_POINT)
												                      	        && !(tempx + dx == CurrentNodeX
												                      	        		&& tempy + dy == CurrentNodeY
												                      	        		&& tempz + dz == CurrentNodeZ)) {
													length += Math
													.sqrt(Math.abs(dx) + Math.abs(dy)
														+ Math.abs(dz));
													tempx += dx;
													tempy += dy;
													tempz += dz;
													found = true;
													voxcnt++;
													sumrad += (double) DistData[tempz][tempy * width
	            				            				                  	       	+ tempx];
													if(radmin > (double) DistData[tempz][tempy * width
	            				            				                  	       	+ tempx]){
														radmin =  (double) DistData[tempz][tempy * width
	            				            				                  	       	+ tempx];
													}
												}
												// A neighbour equal to the start node is only
												// remembered here. It is taken below only when no
												// other step exists, which closes a loop back to n.
												// Once a step is taken, tempx..tempz have moved, so
												// the test is skipped.
												if(!found && (GraphData[tempz
												               + dz][(tempy + dy) * width
												                     + tempx + dx] == JUNCTION_POINT
												                     || GraphData[tempz
												                                  + dz][(tempy + dy) * width
												                                        + tempx + dx] == END_POINT)
												                                        && (tempx + dx == CurrentNodeX
												                                        		&& tempy + dy == CurrentNodeY
												                                        		&& tempz + dz == CurrentNodeZ)){
													selfconnection = true;
													selfx = dx;
													selfy = dy;
													selfz = dz;
												}
											}
											if (found) {
												break outer;
											}
										}
									}
								}
								// The loop back to n counts as one more voxel carrying n's radius.
								if(!found && selfconnection){
									tempx += selfx;
									tempy += selfy;
									tempz += selfz;
									voxcnt++;
									sumrad += (double) DistData[CurrentNodeZ][CurrentNodeY * width
										+ CurrentNodeX];
									if(radmin>(double) DistData[tempz][tempy * width
             				            				 	                  	       	+ tempx]){
										radmin = (double) DistData[tempz][tempy * width
        				            				 	                  	       	+ tempx];
									}
								}
							}

							// Only walks that reached a node create an edge.
							if (GraphData[tempz][tempy * width
									+ tempx] == JUNCTION_POINT || GraphData[tempz][tempy * width
									                                               + tempx] == END_POINT) {
								// Mean radius over the voxcnt values summed. Example: start radius
								// 3 plus steps onto voxels of radius 2 and 1 gives 6 / 3 = 2.
								sumrad /= voxcnt;
								Node NextNode = null ;
								// Finds the node at the walk's end by comparing coordinates.
								for (int i = 0 ; i < nodelist.size() ; i++){
									Node TempNode = nodelist.get(i) ;
									Point3D TempP = TempNode.GetCoordinate() ;
									if(TempP.equals(new Point3D(tempx,tempy,tempz))){
										NextNode = nodelist.get(i);
										break ;
									}
								}
								// Both branches add the same edge to both endpoints; only when
								// AddNode on n returns true is the reverse node link made as well.
								if(n.AddNode(NextNode)){
									edgelist.add(tempedge);
									edgelist.get(edgelist.size() - 1).ChangeConnectedNode(n, NextNode);
									edgelist.get(edgelist.size() - 1)
									.SetLength(length);
									edgelist.get(edgelist.size() - 1).SetRadius((float)sumrad);
									edgelist.get(edgelist.size() - 1).SetMinRadius((float)radmin);
									n.AddEdge(edgelist.get(edgelist
											.size() - 1));

									NextNode.AddNode(n);
									NextNode.AddEdge(edgelist.get(edgelist
											.size() - 1));
								}else{
									edgelist.add(tempedge);
									edgelist.get(edgelist.size() - 1).ChangeConnectedNode(n, NextNode);
									edgelist.get(edgelist.size() - 1)
									.SetLength(length);
									edgelist.get(edgelist.size() - 1).SetRadius((float)sumrad);
									edgelist.get(edgelist.size() - 1).SetMinRadius((float)radmin);
									n.AddEdge(edgelist.get(edgelist
											.size() - 1));

									NextNode.AddEdge(edgelist.get(edgelist
											.size() - 1));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the kept and removed masks built by the last Dijkstra call, after Dilation3D with a
	 * Morphology of parameter 1 is applied, each mask passed as both source and destination.
	 */
	public void Display(){
		Morphology mor = new Morphology(1);
		mor.Dilation3D(TreeData , TreeData , depth , height , width);
		mor.Dilation3D(RemovedTreeData , RemovedTreeData , depth , height , width);

		ImageStack TreeStack = new ImageStack(width,height);
		ImageStack RemovedTreeStack = new ImageStack(width,height);

		for(int i = 0;i < depth;i++){
			TreeStack.addSlice(null, TreeData[i]);
			RemovedTreeStack.addSlice(null, RemovedTreeData[i]);
		}
		
	    new ImagePlus("Tree",TreeStack).show();
	    new ImagePlus("RemovedTree",RemovedTreeStack).show();
	    
	}

	/**
	 * Writes 255 into SelectedNode at every voxel of the edges attached to n and at the position
	 * of each node merged into n.
	 */
	private void SetSelectedNode(Node n){
		for(int i = 0;i < n.GetConnectedNodeSize();i++){
			Edge e = n.GetConnectedEdge(i);
			for(int j=0;j<e.GetCoordinateListSize();j++){
				int x=e.GetCoordinateList(j).GetX(),y=e.GetCoordinateList(j).GetY(),z=e.GetCoordinateList(j).GetZ();
				SelectedNode[z][y*width+x] = (short)255;
			}
		}
		
		for(int i=0;i<n.GetMergedNodeSize();i++){
			Node WillDeleteNode = n.GetMergedNode(i);
			int x=n.GetMergedNode(i).GetCoordinate().GetX(),y=n.GetMergedNode(i).GetCoordinate().GetY(),z=n.GetMergedNode(i).GetCoordinate().GetZ();
			SelectedNode[z][y*width+x] = (short)255;
		}
	}
	
	/**
	 * Shows SelectedNode as a stack, one slice per z.
	 */
	private void DisplaySelectedNode(){
		ImageStack SelectedNodeStack = new ImageStack(width,height);
		for(int i = 0;i < depth;i++){
			SelectedNodeStack.addSlice(null, SelectedNode[i]);
		}
		new ImagePlus("SelectedNode",SelectedNodeStack).show();
	}

	/**
	 * Logs each node's connections, then distance and radius only for nodes Dijkstra finished, so
	 * the second part is empty before Dijkstra runs.
	 */
	public void PrintDetail(){
		IJ.log("\n--- relationship of the node connection ---\n\n");
		for (int i = 0; i < nodelist.size(); i++) {
			nodelist.get(i).PrintConnectedNodeList();
		}
		IJ.log("\n--- distance from root and radius(NODE) ---\n\n");
		for (int i = 0; i < nodelist.size(); i++) {
			if (nodelist.get(i).GetDone()) {
				nodelist.get(i).PrintDistAndRad();
			}
		}
	}

	/**
	 * Iterative depth-first walk of the Dijkstra tree from RootNode that scores each root-to-leaf
	 * path and prunes it from the first edge that breaks the angle or radius rules. It needs the
	 * tree flags and From links from Dijkstra and the angles from CalcAngle.
	 */
	private void DFS(){
		IJ.log("\nstart DFS\n");
		Stack stack = new Stack();
		Stack stackpath = new Stack();
		Stack stackpathedge = new Stack();
		Stack depthstack = new Stack();
		short d = 0;
		double AverageLength=0;
		// Visited flags are reset so the walk can run again on the same graph.
		for(int i=0;i<nodelist.size() ;i++){
			nodelist.get(i).SetVisited(false);
		}
		stack.push(RootNode);
		// depthstack holds, for each pushed node, the depth of its parent; the root goes in with 0
		// and so gets depth 1.
		depthstack.push(d);
		int cnt=0;

		while (!stack.empty()) {
			Node current = (Node) stack.pop();

			d = (Short) depthstack.pop();
			d++;
			current.SetVisited(true);
			// Trims the path stacks back to the parent's depth, so stackpath holds root to current
			// and stackpathedge one entry fewer. Example: a popped node of depth 3 leaves two
			// nodes on stackpath before it is pushed as the third.
			while(stackpath.size() > d - 1){
				stackpath.pop();
				stackpathedge.pop();
			}
			stackpath.push(current);
			// The edge pushed joins current to its Dijkstra parent, so entry i of stackpathedge
			// joins stackpath entry i to entry i + 1.
			if(current.GetFrom()!=null){
				Edge pathedge = current.CheckIncludedEdge(new Edge(current,current.GetFrom()));
				stackpathedge.push(pathedge);
			}

			boolean add=false;
			// Only children reached over a tree edge are followed, so the walk covers the tree
			// Dijkstra built and not the whole graph.
			for(int i=0;i<current.GetConnectedNodeSize();i++){
				Node next = current.GetConnectedNode(i);
				Edge nextedge = current.GetConnectedEdge(i);

				if(next.GetVisited() == false && nextedge.GetIncludedTree()==true){
					stack.push(current.GetConnectedNode(i));
					depthstack.push(d);
					add=true;
				}
			}
			// No child was pushed, so current ends a path, which is then scored from the root
			// outward.
			if(add==false){
				cnt++;
				double angle = 0;
				double rad = 0;
				double dist = 0;
				double totallength = 0;
				double previous_angle = Double.MAX_VALUE;
				double previous_rad = Double.MAX_VALUE;
				double previous_dist = Double.MAX_VALUE;
				double previous_totallength = Double.MAX_VALUE;
				double previous_DistRoot2Tempn = Double.MAX_VALUE;
				boolean eliminate = false;
				double radmin = Double.MAX_VALUE;
				for(int i=0;i<stackpathedge.size();i++){
					Node tempnode = (Node)stackpath.get(i);
					Edge tempedge = (Edge)stackpathedge.get(i);

					//set number of branches
					if(i!=0&&tempedge.GetAngle() >= 60 && ((Edge)stackpathedge.get(i - 1)).GetLength() > 3){
						Edge preedge = ((Edge)stackpathedge.get(i - 1));
						tempedge.SetBranchCnt((short) (preedge.GetBranchCnt() + 1));
					}else if(i!=0){
						Edge preedge = ((Edge)stackpathedge.get(i - 1));
						tempedge.SetBranchCnt(preedge.GetBranchCnt());
					}

					//count total-length of DFS-TREE
					if(i==stackpathedge.size()-1){
						AverageLength += tempnode.GetTotalLength();
					}
					angle = tempedge.GetAngle();
					rad = tempedge.GetRadius();
					// radmin is the smallest edge radius from the sixth edge on; it is updated
					// before the radius rule below, so that rule compares against a minimum that
					// already includes this edge.
					if(i>4 && radmin > rad){
						radmin = rad;
					}
					dist = tempnode.GetDistFromRoot();
					totallength = tempnode.GetTotalLength();
					int num = edgelist.indexOf(tempedge);
					double DistRoot2Tempn = Point3D.Distance(tempnode.GetCoordinate(), RootNode.GetCoordinate());

					String str = "node:" + tempnode.toString() + "\t" + Integer.toString(i)
							+ "\t" + (tempnode.GetCoordinate().GetX()) + "\t"
							+ (tempnode.GetCoordinate().GetY()) + "\t"
							+ (tempnode.GetCoordinate().GetZ());
					str += "\t" + tempedge.GetBranchCnt() +"\t"+ tempedge.GetLength()
							+ "\t" + tempnode.GetTotalLength() + "\t"
							+ tempedge.GetRadius() + "\t" + tempedge.GetAngle() + "\t" + tempedge.GetWeight();

					//decide probability(1)
					tempedge.Probability = 0.0f;
					tempedge.Probability += (0.3 * tempedge.GetWeight());
					if(tempedge.GetAngle() > 90.0f){
						tempedge.Probability += 20.0f;
					}else if(tempedge.GetAngle() > 80.0f){
						tempedge.Probability += 10.0f;
					}else if(tempedge.GetAngle() > 70.0f){
						tempedge.Probability += 5.0f;
					}

					//decide probability(2)
					if(tempedge.GetBranchCnt() > 4){
						tempedge.Probability += 20.0f;
					}else if(tempedge.GetBranchCnt() > 3){
						tempedge.Probability += 10.0f;
					}else if(tempedge.GetBranchCnt() > 2){
						tempedge.Probability += 5.0f;
					}

					//decide probability(3)
					if(i>4&&(rad - previous_rad) > 0.9){
						tempedge.Probability += 20.0f;
					}else if(i>4&&(rad - previous_rad) > 0.7){
						tempedge.Probability += 10.0f;
					}else if(i>4&&(rad - previous_rad) > 0.5){
						tempedge.Probability += 5.0f;
					}

					//decide probability(4)
					if(i!=0){
						Edge preedge = ((Edge)stackpathedge.get(i - 1));
						if(preedge.Probability > tempedge.Probability){
							tempedge.Probability = preedge.Probability;
						}
					}

					str += "\t" + tempedge.Probability;

					// Once an edge on this path is out of the tree, every later edge and its node,
					// with the nodes merged into it, is dropped as well.
					if(tempedge.GetIncludedTree()==false || eliminate){
						str += "\teliminate edge";
						eliminate = true;
						tempedge.SetIncludedTree(false);
						tempnode.SetIncludedTree(false);
						for(int j=0;j<tempnode.GetMergedNodeSize();j++){
							tempnode.GetMergedNode(j).SetIncludedTree(false);
						}
					}

					// The angle and radius rules apply from the sixth edge on; they drop only this
					// edge here, and the node at its far end is dropped on the next pass through
					// the branch above.
					if(i>4&&angle > 100.0){
						str += "\teliminate edge:angle";
						eliminate = true;
						tempedge.SetIncludedTree(false);
						SetSelectedNode(tempnode);
					}else if(i>4&&rad - radmin > 0.6&&angle>30.0){
						str += "\teliminate edge:Radius";
						eliminate = true;
						tempedge.SetIncludedTree(false);
						SetSelectedNode(tempnode);
					}

					IJ.log(str);
					previous_angle = angle;
					previous_rad = rad;
					previous_dist = dist;
					previous_totallength = totallength;
					previous_DistRoot2Tempn = DistRoot2Tempn;

				}
				Node tempnode = (Node)stackpath.get(stackpath.size()-1);
				String str = "node:" + tempnode.toString() + "\t" + Integer.toString(stackpath.size()-1)
						+ "\t" + (tempnode.GetCoordinate().GetX()) + "\t"
						+ (tempnode.GetCoordinate().GetY()) + "\t"
						+ (tempnode.GetCoordinate().GetZ());

				str += "\n\t" + Integer.toString(stackpath.size());
				IJ.log(str);
				// Drops both ends of the last path edge, which covers the leaf that the loop above
				// never reaches as tempnode.
				if(eliminate){
					Edge tempedge = ((Edge)stackpathedge.get(stackpathedge.size()-1));
					tempedge.GetN2().SetIncludedTree(false);
					tempedge.GetN1().SetIncludedTree(false);
				}
			}
		}
		
		// Mean of the per-leaf values added above.
		AverageLength/=cnt;
		IJ.log(("\nAverage Total Length\t" + AverageLength));
	}

	/**
	 * For each finished node with a parent, stores on every edge to a non-parent neighbour the
	 * angle Node.CalcAngle gives for parent, node and neighbour. Angles are reset to 0 first, so
	 * the edges from the root to its children keep 0. An edge between two nodes where neither is
	 * the other's parent is set from both ends and keeps the value written for the later node in
	 * nodelist.
	 */
	private void CalcAngle(){
		for (int i = 0; i < edgelist.size(); i++) {
			edgelist.get(i).SetAngle(0);
		}
		for(int i=0;i<nodelist.size();i++){
			Node from = nodelist.get(i).GetFrom();
			Node current = nodelist.get(i);
			if(nodelist.get(i).GetDone()&&from!=null){
				for(int j=0;j<current.GetConnectedNodeSize();j++){
					Node next = current.GetConnectedNode(j);
					if(!next.equals(from)){
						float angle = Node.CalcAngle(from, current, next);
						current.GetConnectedEdge(j).SetAngle(angle);			
					}
				}
			}
		}
	}

	/**
	 * Finds from RootNode the least total vessel resistance to each reachable node and records the
	 * result as the tree: Done and IncludedTree on reached nodes, From links, and IncludedTree on
	 * each parent edge. dfs chooses whether DFS pruning runs before the masks are rebuilt.
	 */
	public void Dijkstra(boolean dfs) {
		IJ.log("\nStart Dijkstra\n");

		// Each run starts from cleared distances, links and tree flags, so earlier pruning is
		// undone.
		for(int i=0;i<nodelist.size() ;i++){
			nodelist.get(i).SetDone(false);
			nodelist.get(i).SetDistFromRoot(Double.MAX_VALUE);
			nodelist.get(i).SetTotalLength(Double.MAX_VALUE);
			nodelist.get(i).SetTotalVesselResistance(Float.MAX_VALUE);
			nodelist.get(i).SetTotalWeight(Double.MAX_VALUE);
			nodelist.get(i).SetFrom(null);
		}
		for(int i=0;i<edgelist.size();i++){
			edgelist.get(i).SetIncludedTree(false);
		}
		for(int i=0;i<nodelist.size();i++){
			nodelist.get(i).SetIncludedTree(false);
		}

		ArrayList<Node> list = new ArrayList<Node>();
		RootNode.SetTotalLength(0);
		RootNode.SetDistFromRoot(0);
		RootNode.SetTotalVesselResistance(0);
		RootNode.SetTotalWeight(0);
		list.add(RootNode);

		// Plain Dijkstra with a linear scan of the open list for the smallest DistFromRoot,
		// quadratic in the node count; a node is final when removed.
		while (!list.isEmpty()) {
			double min = list.get(0).GetDistFromRoot();
			int index_min = 0;
			for (int i = 1; i < list.size(); i++) {
				if(min > list.get(i).GetDistFromRoot()){
					min = list.get(i).GetDistFromRoot();
					index_min = i;
				}
			}

			Node doneNode = list.get(index_min);
			list.remove(doneNode);
			doneNode.SetDone(true);
			doneNode.SetIncludedTree(true);
			// The parent edge is looked up from a temporary edge between the node and its parent;
			// when no match comes back, the node is in the tree without a flagged edge.
			if(doneNode.GetFrom() != null){
				Edge tempe = new Edge(doneNode,doneNode.GetFrom());
				Edge useedge = doneNode.CheckIncludedEdge(tempe);
				if(useedge!=null){
					useedge.SetIncludedTree(true);
				}
			}

			int SizeOfList = doneNode.GetConnectedNodeSize();
			for (int i = 0; i < SizeOfList; i++) {

				Node tempn = doneNode.GetConnectedNode(i);
				Edge tempe = doneNode.GetConnectedEdge(i);

				double totallength = doneNode.GetTotalLength() + tempe.GetLength();
				double weight = doneNode.GetTotalWeight() + tempe.GetWeight();

				//cost is the accumulated vessel resistance (length / radius^2)
				float resist = (float) (doneNode.GetTotalVesselResistance() + tempe.GetLength() / (tempe.GetRadius()*tempe.GetRadius()));
				double cost = resist;

				// Only a strictly lower cost replaces a node's path, so ties keep the first parent
				// found; TotalLength and TotalWeight follow the chosen path but do not steer it.
				if(!tempn.GetDone() && tempn.GetDistFromRoot() > cost){
					tempn.SetTotalLength(totallength);
					tempn.SetTotalWeight(weight);
					tempn.SetFrom(doneNode);
					tempn.SetTotalVesselResistance(resist);
					tempn.SetDistFromRoot(cost);
					// contains avoids a second entry when a queued node improves again.
					if(!list.contains(tempn)){
						list.add(tempn);
					}	
				}
			}
		}

		IJ.log("");

		// Angles need the From links, DFS needs the angles, and the masks need DFS's final flags,
		// hence this order.
		CalcAngle();
		if(dfs){
			DFS();
		}

		SetTreeData();
	}

	/**
	 * Rebuilds both masks from the tree flags: voxels of kept edges and nodes go to TreeData and
	 * the rest to RemovedTreeData, all with value 255.
	 */
	private void SetTreeData(){
		for(int z = 0;z<depth;z++){
			for(int y = 0;y<height;y++){
				for(int x = 0;x<width;x++){
					TreeData[z][y*width+x] = 0;
					RemovedTreeData[z][y*width+x] = 0;
				}
			}
		}
		// Edge voxels go to one mask or the other by the edge's own flag.
		for (int i = 0; i < edgelist.size(); i++) {
			Edge e = edgelist.get(i);
			for(int n = 0;n < e.GetCoordinateListSize();n++){
				int x = e.GetCoordinateList(n).GetX();
				int y = e.GetCoordinateList(n).GetY();
				int z = e.GetCoordinateList(n).GetZ();
				
				if(e.GetIncludedTree()){
					TreeData[z][y*width+x] = (short)(255);
				}else{
					RemovedTreeData[z][y*width+x] = (short)(255);
				}
			}
		}
		for(int i=0 ;i < nodelist.size();i++){
			Node n =nodelist.get(i);
			Point3D temp = n.GetCoordinate() ;
			short x = (short) temp.GetX() ;
			short y = (short) temp.GetY() ;
			short z = (short) temp.GetZ() ;
			// A kept node also paints each node merged into it.
			if(n.GetIncludedTree()){
				TreeData[z][y*width+x] = (short)(255);
				for(int j=0;j<n.GetMergedNodeSize();j++){
					x =(short) n.GetMergedNode(j).GetCoordinate().GetX();
					y =(short) n.GetMergedNode(j).GetCoordinate().GetY();
					z =(short) n.GetMergedNode(j).GetCoordinate().GetZ();
					TreeData[z][y*width+x] = (short)(255);
				}
			}else{
				// A dropped node that is merged still counts as kept when any node merged with it
				// is in the tree.
				if(!n.GetMerged()){
					RemovedTreeData[z][y*width+x] = (short)(255);
				}else if(n.GetMerged()){
					boolean flag=false;
					for(int j=0;j<n.GetMergedNodeSize();j++){
						if(n.GetMergedNode(j).GetIncludedTree()){
							TreeData[z][y*width+x] = (short)(255);
							flag=true;
							break;
						}
					}
					if(!flag){
						RemovedTreeData[z][y*width+x] = (short)(255);
					}
				}
			}
		}
	}
	
	/**
	 * Marks the tree path from the root to the end node nearest the tumour's centroid and shows it
	 * as a new stack. TumorImg must have depth slices of 16-bit pixels with the graph's width and
	 * height, since each slice is cast to short[].
	 */
	public void GetTumorPass(ImagePlus TumorImg){
		IJ.log("\nstart GetTumorPass\n");
		
		ImageStack TumorStack = TumorImg.getStack();
		short[][] TumorData = new short[depth][height * width];
		short[][] TumorPassData = new short[depth][height * width];

		for(int i = 0;i < depth;i++){
			TumorData[i] = (short[])TumorStack.getPixels(i + 1);
		}
		
		// Centroid from integer means of the nonzero voxel coordinates; the divisions below
		// truncate. Example: x values 1, 2 and 4 give 7 / 3 = 2.
		int cx = 0, cy = 0, cz = 0;
		int cnt = 0;
		for(int i = 0;i<width;i++){
			for(int j=0;j<height;j++){
				for(int k=0;k<depth;k++){
					if(TumorData[k][j*width+i] != 0){
						cx+=i ;
						cy+=j ;
						cz+=k ;
						cnt++;
					}
				}	
			}
		}

		if(cnt==0){
			IJ.error("error","Not found Tumor.");
			return;
		}

		cx /= cnt;
		cy /= cnt;
		cz /= cnt;

		// Starts from the first node in the list, whatever its type, then keeps the nearest type 2
		// end node by squared distance; the earliest in list order wins a tie.
		Node NearestNode = nodelist.get(0);
		double nearestdist = (NearestNode.GetCoordinate().GetX()-cx)*(NearestNode.GetCoordinate().GetX()-cx)
				+ (NearestNode.GetCoordinate().GetY()-cy)*(NearestNode.GetCoordinate().GetY()-cy)
				+ (NearestNode.GetCoordinate().GetZ()-cz)*(NearestNode.GetCoordinate().GetZ()-cz);
		for(int i=1;i<nodelist.size();i++){
			Node tempn = nodelist.get(i);
			if(tempn.GetType() == 2){
				double tempdist = (tempn.GetCoordinate().GetX()-cx)*(tempn.GetCoordinate().GetX()-cx)
						+ (tempn.GetCoordinate().GetY()-cy)*(tempn.GetCoordinate().GetY()-cy)
						+ (tempn.GetCoordinate().GetZ()-cz)*(tempn.GetCoordinate().GetZ()-cz);
				if(nearestdist > tempdist){
					NearestNode = tempn;
					nearestdist = tempdist;
				}
			}
		}

		Stack stack = new Stack();
		Stack stackpath = new Stack();
		Stack stackpathedge = new Stack();
		Stack depthstack = new Stack();
		short d = 0;
		for(int i=0;i<nodelist.size() ;i++){
			nodelist.get(i).SetVisited(false);
		}
		// Logged only; the search below runs either way.
		if(NearestNode.GetIncludedTree() == true){
			IJ.log("NearestNode Included in Tree");
		}
		stack.push(RootNode);
		depthstack.push(d);
		cnt=0;

		// Same depth-first walk of the tree as DFS; the path is painted only when the walk stops
		// at the nearest node, so a node outside the tree gives an empty stack.
		while (!stack.empty()) {
			Node current = (Node) stack.pop();
			boolean tumorflag=false;
			if(current.equals(NearestNode)){
				tumorflag = true;
			}
			d = (Short) depthstack.pop();
			d++;
			current.SetVisited(true);
			while(stackpath.size() > d - 1){
				stackpath.pop();
				stackpathedge.pop();
			}
			stackpath.push(current);
			if(current.GetFrom()!=null){
				Edge pathedge = current.CheckIncludedEdge(new Edge(current,current.GetFrom()));
				stackpathedge.push(pathedge);
			}

			boolean add=false;
			for(int i=0;i<current.GetConnectedNodeSize();i++){
				Node next = current.GetConnectedNode(i);
				Edge nextedge = current.GetConnectedEdge(i);

				if(next.GetVisited() == false && nextedge.GetIncludedTree()==true){
					stack.push(current.GetConnectedNode(i));
					depthstack.push(d);
					add=true;
				}
			}
			if(add==false){
				if(tumorflag){
					PaintPath(TumorPassData, stackpath, stackpathedge);
				}
			}
		}

		ImageStack TumorPassStack = new ImageStack(width,height);
		for(int i = 0;i < depth;i++){
			TumorPassStack.addSlice(null, TumorPassData[i]);
		}
		new ImagePlus("Tumor_Pass",TumorPassStack).show();
	}

	/**
	 * Marks each root-to-leaf tree path whose leaf is a kept end node lying within Margin voxels
	 * of any labelled tumour blob, and shows all such paths in one stack.
	 */
	public void GetTumorPass2(ImagePlus TumorImg,short Margin){
		IJ.log("\nstart GetTumorPass2\n");

		short[][] TumorPassData = new short[depth][height * width];
		Blob3D blob = new Blob3D(TumorImg);
		int NumOfBlob = blob.GetNumOfBlob();

		if(NumOfBlob == 0){
			IJ.error("error","Not found Tumor.");
			return;
		}
		IJ.log("Num Of Tumor= " + NumOfBlob);
	
		// NearTumor is indexed like nodelist.
		boolean[] NearTumor = new boolean[nodelist.size()];
		for(int i=0;i<nodelist.size();i++){
			if(nodelist.get(i).GetType() == 2 && nodelist.get(i).GetIncludedTree()){
				Point3D tempp = nodelist.get(i).GetCoordinate();
				int cx = tempp.GetX();
				int cy = tempp.GetY();
				int cz = tempp.GetZ();
				// Scans the integer points of a ball of radius Margin: each dz and dy row spans
				// plus or minus the floored remaining radius. Example: Margin 2 and dz 1 give r1 =
				// floor(sqrt 3) = 1, then dy 1 gives r2 = floor(sqrt 2) = 1.
				for(int dz = -Margin; dz <= Margin; dz++){
					int r1 = (int)Math.sqrt(Margin*Margin - dz*dz);
					for(int dy = -r1; dy <= r1; dy++){
						int r2 = (int)Math.sqrt(Margin*Margin - dz*dz - dy*dy);
						for(int dx = -r2; dx <= r2; dx++){
							if(dx + cx >= 0 && dx + cx < width && dy + cy >= 0 && dy + cy < height && dz + cz >= 0 && dz + cz < depth){
								// Any voxel with a positive blob label flags the end node; the
								// scan keeps going after a hit.
								if(blob.GetLabel(dx + cx, dy + cy, dz + cz) > 0){
									NearTumor[i]=true;
								}
							}
						}
					}
				}
			}
		}
		
		Stack stack = new Stack();
		Stack stackpath = new Stack();
		Stack stackpathedge = new Stack();
		Stack depthstack = new Stack();
		short d = 0;
		for(int i=0;i<nodelist.size() ;i++){
			nodelist.get(i).SetVisited(false);
		}
		stack.push(RootNode);
		depthstack.push(d);

		while (!stack.empty()) {
			Node current = (Node) stack.pop();
			boolean tumorflag=false;
			// indexOf maps the popped node back to its NearTumor slot.
			if(current.GetType()== 2 && NearTumor[nodelist.indexOf(current)]){
				tumorflag = true;
			}
			d = (Short) depthstack.pop();
			d++;
			current.SetVisited(true);
			while(stackpath.size() > d - 1){
				stackpath.pop();
				stackpathedge.pop();
			}
			stackpath.push(current);
			if(current.GetFrom()!=null){
				Edge pathedge = current.CheckIncludedEdge(new Edge(current,current.GetFrom()));
				stackpathedge.push(pathedge);
			}

			boolean add=false;
			for(int i=0;i<current.GetConnectedNodeSize();i++){
				Node next = current.GetConnectedNode(i);
				Edge nextedge = current.GetConnectedEdge(i);

				if(next.GetVisited() == false && nextedge.GetIncludedTree()==true){
					stack.push(current.GetConnectedNode(i));
					depthstack.push(d);
					add=true;
				}
			}
			// Each qualifying leaf paints its own path into the shared stack, so paths overlap on
			// shared trunk voxels.
			if(add==false){
				if(tumorflag){
					PaintPath(TumorPassData, stackpath, stackpathedge);
				}
			}
		}

		ImageStack TumorPassStack = new ImageStack(width,height);
		for(int i = 0;i < depth;i++){
			TumorPassStack.addSlice(null, TumorPassData[i]);
		}
		new ImagePlus("Tumor_Pass",TumorPassStack).show();
	}
	
	/**
	 * Paints a root-to-end path of GetTumorPass and GetTumorPass2 into TumorPassData: every node
	 * of the path, the end node too, with the nodes merged into it, and the edges between them.
	 */
	private void PaintPath(short[][] TumorPassData, Stack stackpath, Stack stackpathedge){
		for(int i=0;i<stackpath.size();i++){
			Node tempnode = (Node)stackpath.get(i);
			int x,y,z;
			x = tempnode.GetCoordinate().GetX();
			y = tempnode.GetCoordinate().GetY();
			z = tempnode.GetCoordinate().GetZ();
			TumorPassData[z][y*width+x] = (short)255;
			for(int j=0;j<tempnode.GetMergedNodeSize();j++){
				Point3D merged = tempnode.GetMergedNode(j).GetCoordinate();
				TumorPassData[merged.GetZ()][merged.GetY()*width+merged.GetX()] = (short)255;
			}
			// stackpath has one more entry than stackpathedge, so the last node is painted with no
			// edge after it.
			if(i==stackpathedge.size()) break;
			Edge tempedge = (Edge)stackpathedge.get(i);
			for(int j=0;j<tempedge.GetCoordinateListSize();j++){
				x = tempedge.GetCoordinateList(j).GetX();
				y = tempedge.GetCoordinateList(j).GetY();
				z = tempedge.GetCoordinateList(j).GetZ();
				TumorPassData[z][y*width+x] = (short)255;
			}
		}
	}

	/**
	 * Groups junction nodes that are joined by a connection and lie at most one voxel apart on
	 * each axis, and hands each group of two or more to Node.MergeNode. Growth starts from each
	 * junction not yet merged and spreads only from junction members, so an adjacent end or root
	 * node can join a group but never extends it. Example: connected junctions at (5,5,5) and
	 * (6,5,5) form one group, while one at (8,5,5) joined to (6,5,5) stays out.
	 */
	private void MergeNode(){
		for(int i=0;i<nodelist.size();i++){
			Node interestn = nodelist.get(i);
			if(interestn.GetType()==3&&!interestn.GetMerged()){
				ArrayList<Node> MergeNodeList = new ArrayList<Node>();
				MergeNodeList.add(interestn);
				// The list grows while it is walked, so this loop forms a breadth-first closure.
				for(int n=0;n<MergeNodeList.size();n++){
					Node temp = MergeNodeList.get(n);
					if(temp.GetType()==3){
						int temp_x = temp.GetCoordinate().GetX();
						int temp_y = temp.GetCoordinate().GetY();
						int temp_z = temp.GetCoordinate().GetZ();
						for(int m=0;m<temp.GetConnectedNodeSize();m++){
							Node temp2 = temp.GetConnectedNode(m);
								int temp_x2 = temp2.GetCoordinate().GetX();
								int temp_y2 = temp2.GetCoordinate().GetY();
								int temp_z2 = temp2.GetCoordinate().GetZ();
								
								int DifferenceX = Math.abs(temp_x - temp_x2);
								int DifferenceY = Math.abs(temp_y - temp_y2);
								int DifferenceZ = Math.abs(temp_z - temp_z2);
								if(DifferenceX<=1&&DifferenceY<=1&&DifferenceZ<=1){
				    				if(!MergeNodeList.contains(temp2)){
				    					MergeNodeList.add(temp2);
				    				}
				    			}
						}
					}
				}
				if(MergeNodeList.size()>1){
					Node.MergeNode(MergeNodeList);
				}
			}
		}
	}
	
	/**
	 * Walks the tree from the root like DFS and, for each root-to-leaf path, slides a window of 30
	 * points along the path to find bent stretches, which are painted into a new stack; no graph
	 * flags are changed.
	 */
	public void CutBendedEdge(){
		IJ.log("\nstart CutBendedEdge\n");
		short[][] CutEdgeData = new short[depth][height * width];
		Stack stack = new Stack();
		Stack stackpath = new Stack();
		Stack stackpathedge = new Stack();
		Stack depthstack = new Stack();
		short d = 0;
		for(int i=0;i<nodelist.size() ;i++){
			nodelist.get(i).SetVisited(false);
		}
		stack.push(RootNode);
		depthstack.push(d);

		while (!stack.empty()) {
			Node current = (Node) stack.pop();

			d = (Short) depthstack.pop();
			d++;
			current.SetVisited(true);
			while(stackpath.size() > d - 1){
				stackpath.pop();
				stackpathedge.pop();
			}
			stackpath.push(current);
			if(current.GetFrom()!=null){
				Edge pathedge = current.CheckIncludedEdge(new Edge(current,current.GetFrom()));
				stackpathedge.push(pathedge);
			}

			boolean add=false;
			for(int i=0;i<current.GetConnectedNodeSize();i++){
				Node next = current.GetConnectedNode(i);
				Edge nextedge = current.GetConnectedEdge(i);

				if(next.GetVisited() == false && nextedge.GetIncludedTree()==true){
					stack.push(current.GetConnectedNode(i));
					depthstack.push(d);
					add=true;
				}
			}
			if(add==false){
				ArrayList<Point3D> PointList = new ArrayList<Point3D>();
				// Builds the path as each node followed by its edge's voxels, reversed when the
				// last voxel lies nearer the node than the first, so points run from the node
				// outward; the leaf itself is not added.
				for(int i=0;i<stackpathedge.size();i++){
					Node tempnode = (Node)stackpath.get(i);
					Edge tempedge = (Edge)stackpathedge.get(i);
					int x = tempnode.GetCoordinate().GetX();
					int y = tempnode.GetCoordinate().GetY();
					int z = tempnode.GetCoordinate().GetZ();
					PointList.add(tempnode.GetCoordinate());
					if(tempedge.GetCoordinateListSize() == 0 || Point3D.Distance(tempnode.GetCoordinate(), tempedge.GetCoordinateList(0)) <= Point3D.Distance(tempnode.GetCoordinate(), tempedge.GetCoordinateList(tempedge.GetCoordinateListSize()-1))){
						for(int j=0;j<tempedge.GetCoordinateListSize();j++){
							PointList.add(tempedge.GetCoordinateList(j));
						}
					}else{
						for(int j=tempedge.GetCoordinateListSize()-1;j>=0;j--){
							PointList.add(tempedge.GetCoordinateList(j));
						}
					}
				}

				IJ.log("point size :\t" + PointList.size());
				// Windows of 30 points start every length / 5 = 6 points, so neighbouring windows
				// overlap by 24; a path of 30 points or fewer gives no window.
				int step=3;
				int length=30;
				double smoothness=0,presmoothness;
				for(int i=0;i<PointList.size()-length;i+=length/5){
					ArrayList<Point3D> TempPointList = new ArrayList<Point3D>();

					for(int j=0;j<length&&j+i<PointList.size();j++){
						TempPointList.add(PointList.get(i+j));
					}
					// presmoothness is the previous window's value, and it is what the log line
					// prints.
					presmoothness=smoothness;
					smoothness = SmoothnessFunc(TempPointList,step);
					double smoothrate = Math.abs(smoothness-presmoothness);
					IJ.log(TempPointList.get(0).GetX()+"\t"+TempPointList.get(0).GetY()+"\t"+TempPointList.get(0).GetZ()+"\t"+i+"\t"+presmoothness);
					
					// The window at i = 0 is never painted, since i > 1 excludes only it; any
					// later window scoring above 0.7 paints all its points.
					if(smoothness>0.7&&i>1){
						for(int j=0;j<TempPointList.size();j++){
							Point3D tempp = TempPointList.get(j);
							CutEdgeData[tempp.GetZ()][tempp.GetY()*width+tempp.GetX()] = (short)255;
						}
					}
				}
			}
		}

		ImageStack CutEdgeStack = new ImageStack(width,height);
		for(int i = 0;i < depth;i++){
			CutEdgeStack.addSlice(null, CutEdgeData[i]);
		}
		new ImagePlus("CutEdge",CutEdgeStack).show();
	}

	/**
	 * Scores a point list by sampling it every size / partitions points, summing the magnitude of
	 * Point3D.VectorDif over each sample and its neighbours one step away, and dividing by the
	 * point count; lists shorter than partitions score 0.
	 */
	private double SmoothnessFunc(ArrayList<Point3D> pointlist,int partitions){
		if(pointlist.size() < partitions){
			IJ.log("nlist size < partitions size.return 0.0");
			return 0.0;
		}
		double ans=0;
		int step = pointlist.size()/partitions;

		// Example: 30 points and 3 partitions give step 10, so samples at 10 and 20 use points 0,
		// 10, 20 and then 10, 20, 29, since 20 + 10 is not below 30; the sum is divided by 30.
		for(int i=step;i<pointlist.size();i+=step){
			if(i+step<pointlist.size())
				ans += Point3D.Distance(new Point3D(0,0,0), Point3D.VectorDif(pointlist.get(i-step),pointlist.get(i),pointlist.get(i+step)));
			else
				ans += Point3D.Distance(new Point3D(0,0,0), Point3D.VectorDif(pointlist.get(i-step),pointlist.get(i),pointlist.get(pointlist.size()-1)));
				
		}
		return ans/pointlist.size();
	}
}
