/*
 * Turns a skeleton volume into a graph of Node and Edge objects. The constructor classifies each
 * nonzero voxel by how many nonzero 26-neighbours it has and creates a Node for every end and
 * junction voxel. It then snaps each given root point to a nearby end point, or else to an edge
 * point made into a junction, and marks that node as a root. MakeGraph traces the chains of edge
 * voxels leaving each node into Edges, and MergeNode groups junction nodes that touch. GraphData
 * and VisitedPoint carry the voxel classes and tracing progress between these steps.
 */
package weldeZa.Graph;

import ij.IJ;

import java.util.ArrayList;

public class MultiGraph {

	final boolean DEBUG = false;
	private ArrayList<Node> RootNodeList = new ArrayList<Node>();
	private ArrayList<Node> nodelist = new ArrayList<Node>();
	private ArrayList<Edge> edgelist = new ArrayList<Edge>();

	private int width, height;
	private int depth;
	/**
	 * Voxel class per [z][y*width+x]: 0 off the skeleton, else one of the three codes below.
	 */
	private short[][] GraphData;
	/**
	 * Set on nodes as they are searched and on edge voxels as they are traced, so each chain is
	 * followed from one end only.
	 */
	private boolean[][] VisitedPoint;

	private static final short EDGE_POINT = 64; 
	private static final short JUNCTION_POINT = (short)128;
	private static final short END_POINT = (short)255;



	public MultiGraph(short[][] SkeletonData,int widthin, int heightin, int depthin, ArrayList<Point3D> RootList) {

		width = widthin;
		height = heightin;
		depth = depthin;

		GraphData = new short[depth][width * height];
		VisitedPoint = new boolean[depth][width * height];

		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				for(int z = 0; z < depth; z++) {
					if(SkeletonData[z][y * width + x] != 0) {
						int cnt = 0;
						for(int dx = -1; dx <= 1; dx++) {
							for(int dy = -1; dy <= 1; dy++) {
								for(int dz = -1; dz <= 1; dz++) {
									if(x + dx < 0 | x + dx >= width | y + dy < 0 | y + dy >= height | z + dz < 0| z + dz >= depth) {
									} else if(dx == 0 && dy== 0 && dz==0) {
									} else 
										if(SkeletonData[z+dz][(y+dy) * width+x+dx] != 0) {
											cnt++;
										}
								}
							}
						}

						// Exactly two neighbours means a voxel inside a chain and one means a tip.
						// Zero (an isolated voxel) or three or more are both treated as junctions.
						if(cnt == 2) {
							//edge point								
							GraphData[z][y * width + x] = EDGE_POINT;
						} else if(cnt == 1) {
							//end point
							nodelist.add(new Node(x,y,z , (byte)(0x02)));
							GraphData[z][y * width + x] = END_POINT;
						} else {
							//junction point
							nodelist.add(new Node(x,y,z, (byte)(0x03)));
							GraphData[z][y * width + x] = JUNCTION_POINT;			
						}
					}						

				}
			}

		}

		// find the root node near each given root point: nearest end point,
		// otherwise the nearest edge point turned into a junction node
		for(int i= 0; i < RootList.size(); i++) {
			// The root search window is +/-5 voxels on each axis around the given point. Distance
			// is Manhattan, and ties keep the first voxel found in scan order.
			int x_offset = 5;
			int y_offset = 5;
			int z_offset = 5;
			int dist = Integer.MAX_VALUE;
			int tempx = 0,tempy = 0, tempz = 0;


			boolean root_found = false;
			int rootx = RootList.get(i).GetX();
			int rooty = RootList.get(i).GetY();
			int rootz = RootList.get(i).GetZ();


			for(int dx = -x_offset; dx <= x_offset; dx++) {
				for(int dy = -y_offset; dy <= y_offset; dy++) {
					for(int dz = -y_offset; dz <= z_offset; dz++) {

						if(rootx + dx < 0 | rootx + dx >= width 
								| rooty + dy < 0 | rooty + dy >= height
								| rootz + dz < 0 | rootz + dz >= depth) {
							continue;
						}
						if(GraphData[rootz+dz][(rooty+dy) * width + rootx+dx] == END_POINT 
								&& dist > ( Math.abs(dx)+Math.abs(dy)+Math.abs(dz) ) ) {

							dist = Math.abs(dx)+Math.abs(dy)+Math.abs(dz);
							root_found = true;
							tempx = dx;
							tempy = dy;
							tempz = dz;

						}
					}
				}
			}		

			// With no end point nearby, the nearest edge point is reclassified as a junction and
			// gets a new type-3 node, so tracing later splits its chain there.
			if(!root_found) {
				dist = Integer.MAX_VALUE;
				for(int dx = -x_offset; dx <= x_offset; dx++) {
					for(int dy = -y_offset; dy <= y_offset; dy++) {
						for(int dz = -y_offset; dz <= z_offset; dz++) {

							if(rootx + dx < 0 | rootx + dx >= width 
									| rooty + dy < 0 | rooty + dy >= height
									| rootz + dz < 0 | rootz + dz >= depth) {
								continue;
							}
							if(GraphData[rootz+dz][(rooty+dy) * width + rootx+dx] == EDGE_POINT 
									&& dist > ( Math.abs(dx)+Math.abs(dy)+Math.abs(dz) ) ) {

								dist = Math.abs(dx)+Math.abs(dy)+Math.abs(dz);
								root_found = true;
								tempx = dx;
								tempy = dy;
								tempz = dz;

							}
						}
					}
				}
				if(root_found) {
					GraphData[rootz+tempz][(rooty+tempy) * width + rootx+tempx] = JUNCTION_POINT;
					nodelist.add(new Node(rootx+tempx, rooty+tempy, rootz+tempz, (byte)3));
				}
			}
			if(!root_found) {
				// Returning here skips MakeGraph, so no edges are built at all.
				IJ.error("Not found Root Node");
				return;
			}
			rootx += tempx;
			rooty += tempy;
			rootz += tempz;

			// Every node at the snapped position is retyped to 1 and listed as a root, so a root
			// point that snapped to an end point turns that end node into a root.
			for(int k = 0; k < nodelist.size(); k++) {
				Node TempNode = nodelist.get(k);				
				Point3D TempP = TempNode.GetCoordinate();

				if(TempP.equals(new Point3D(rootx, rooty, rootz))) {

					TempNode.SetType((byte)0x01);
					RootNodeList.add(TempNode);

				}
			}

		}		



		MakeGraph();
	}

	/**
	 * Order matters: all edges must exist before MergeNode, which walks the neighbour lists they
	 * fill.
	 */
	private void MakeGraph() {

		// Create an edge
		for(int i = 0; i < nodelist.size(); i++){
			Node CurrentNode = nodelist.get(i);
			SearchConnectedNode(CurrentNode);			
		}
		IJ.log("\nStart Merge\n\n");
		MergeNode();

	}

	private void SearchConnectedNode(Node n) {

		int CurrentNodeX = n.GetCoordinate().GetX();
		int CurrentNodeY = n.GetCoordinate().GetY();
		int CurrentNodeZ = n.GetCoordinate().GetZ();
		int tempx = CurrentNodeX, tempy = CurrentNodeY, tempz = CurrentNodeZ;
		// Marked before scanning so a later adjacent node does not open a second direct edge back
		// onto this one.
		VisitedPoint[CurrentNodeZ][CurrentNodeY*width + CurrentNodeX] = true;
		for(int x = -1; x <= 1; x++) {
			for(int y = -1; y <= 1; y++) {
				for(int z = -1; z <= 1; z++){

					// Each unvisited skeleton neighbour starts a new edge. Visited voxels are
					// skipped, so a chain already traced from its other end is not traced again.
					if(CurrentNodeX+x < 0 || CurrentNodeX+x >= width 
							|| CurrentNodeY+y < 0 || CurrentNodeY+y >= height
							|| CurrentNodeZ+z < 0 || CurrentNodeZ+z >= depth 
							|| (x == 0 && y == 0 && z == 0) 
							|| !(GraphData[CurrentNodeZ+z][(CurrentNodeY+y)*width+CurrentNodeX+x] == EDGE_POINT && !VisitedPoint[CurrentNodeZ+z][(CurrentNodeY+y)*width+CurrentNodeX+x]
									| GraphData[CurrentNodeZ+z][(CurrentNodeY+y)*width+CurrentNodeX+x] == JUNCTION_POINT && !VisitedPoint[CurrentNodeZ+z][(CurrentNodeY+y)*width+CurrentNodeX+x]
											| GraphData[CurrentNodeZ+z][(CurrentNodeY+y)*width+CurrentNodeX+x] == END_POINT && !VisitedPoint[CurrentNodeZ+z][(CurrentNodeY+y)*width+CurrentNodeX+x])) 
					{
					} else {
						tempx = CurrentNodeX+x;
						tempy = CurrentNodeY+y;
						tempz = CurrentNodeZ+z;

						// The step length is the square root of the number of axes moved, which
						// equals the Euclidean step: 1, sqrt 2 or sqrt 3.
						float length = (float) Math.sqrt(Math.abs(x)+Math.abs(y)+Math.abs(z));
						short voxcnt = 1;
						boolean selfconnection = false;
						int selfx = 0, selfy = 0, selfz = 0;
						Edge tempedge = new Edge();
						// follow the chain of edge points until a node is reached
						while(GraphData[tempz][tempy*width+tempx] == EDGE_POINT) {
							tempedge.AddCoordinateList(new Point3D(tempx, tempy, tempz));
							VisitedPoint[tempz][tempy*width+tempx] = true;
							boolean found = false;
							selfconnection = false;
							
							out:for(int dx = -1; dx <= 1; dx++) {
								for(int dy = -1; dy <= 1; dy++) {
									for(int dz = -1; dz <=1; dz++) {
										if(tempx+dx < 0 | tempx+dx >= width 
												| tempy+dy < 0 | tempy+dy >= height
												| tempz+dz < 0 | tempz+dz >= depth 
												| (dx == 0 && dy == 0 && dz == 0)) {
										} else {	
											// Takes the first unvisited edge voxel, or a node
											// voxel other than the start, in scan order. The
											// search breaks right after a move.
											if(GraphData[tempz+dz][(tempy+dy)*width+tempx+dx] == EDGE_POINT && !VisitedPoint[tempz+dz][(tempy+dy)*width+tempx+dx]) {

												length += Math.sqrt(Math.abs(dx)+Math.abs(dy)+Math.abs(dz));
												tempx += dx;
												tempy += dy;
												tempz += dz;
												found = true;
												voxcnt ++;										
											} else if((GraphData[tempz+dz][(tempy+dy)*width+tempx+dx] == JUNCTION_POINT 
													|| GraphData[tempz+dz][(tempy+dy)*width+tempx+dx] == END_POINT)
													&& (tempx+dx != CurrentNodeX || tempy+dy != CurrentNodeY
													|| tempz+dz != CurrentNodeZ)) {

												length += Math.sqrt(Math.abs(dx)+Math.abs(dy)+Math.abs(dz));
												tempx += dx;
												tempy += dy;
												tempz += dz;
												found = true;
												voxcnt ++;	

											} 
											// Only when no other way on exists is the start node
											// accepted, which closes a loop edge from the node
											// back to itself.
											if(!found && (GraphData[tempz+dz][(tempy+dy)*width+tempx+dx] == JUNCTION_POINT 
													|| GraphData[tempz+dz][(tempy+dy)*width+tempx+dx] == END_POINT)
													&& tempx+dx == CurrentNodeX && tempy+dy == CurrentNodeY
													&& tempz+dz == CurrentNodeZ) {
												// the chain loops back to the starting node
												selfconnection = true;
												selfx = dx;
												selfy = dy;
												selfz = dz;
											}

										}
										if(found) {break out;}
									}
								}
							}

							if(!found) {
								if(selfconnection) {
									tempx += selfx;
									tempy += selfy;
									tempz += selfz;
									voxcnt ++;
								}
							}
						}

						// Finds the node at the chain's end by linear search over nodelist,
						// comparing coordinates with Point3D.equals.
						if(GraphData[tempz][tempy*width+tempx] == JUNCTION_POINT 
								|| GraphData[tempz][tempy*width+tempx] == END_POINT) {
							ArrayList<Node> NodeList = nodelist;
							Node NextNode = null;
							for(int i = 0; i < NodeList.size(); i++) {
								Node TempNode = NodeList.get(i);
								Point3D TempP = TempNode.GetCoordinate();
								if(TempP.equals(new Point3D(tempx, tempy, tempz))) {
									NextNode = nodelist.get(i);
									break;
								}
							}
							// The edge is stored and attached to both nodes in either branch, but
							// the reverse neighbour link is added only when n.AddNode returns
							// true. Parallel edges between the same pair stay separate Edges.
							if(n.AddNode(NextNode)) {

								edgelist.add(tempedge);
								edgelist.get(edgelist.size()-1).ChangeConnectedNode(n, NextNode);
								edgelist.get(edgelist.size()-1).SetLength(length);
								n.AddEdge(edgelist.get(edgelist.size()-1));
								NextNode.AddNode(n);
								NextNode.AddEdge(edgelist.get(edgelist.size()-1));

							} else {

								edgelist.add(tempedge);
								edgelist.get(edgelist.size()-1).ChangeConnectedNode(n, NextNode);
								edgelist.get(edgelist.size()-1).SetLength(length);
								n.AddEdge(edgelist.get(edgelist.size()-1));
								NextNode.AddEdge(edgelist.get(edgelist.size()-1));

							}

						}

					}
				}
			}
		}

	}

	private void MergeNode() {

		for(int i = 0; i < nodelist.size(); i++) {
			Node interestn = nodelist.get(i);
			// Each unmerged junction seeds a cluster grown breadth-first through neighbour links.
			// Any connected node within one voxel on every axis joins, but only junction members
			// are expanded further, so end and root nodes can join without extending the cluster.
			if(interestn.GetType() == (byte)3 && !interestn.GetMerged()) {


				ArrayList<Node> MergeNodeList = new ArrayList<Node>();
				MergeNodeList.add(interestn);

				for(int n = 0; n < MergeNodeList.size(); n++) {
					Node temp = MergeNodeList.get(n);

					if(temp.GetType() != (byte)3) {

					} else {
						int temp_x = temp.GetCoordinate().GetX();
						int temp_y = temp.GetCoordinate().GetY();
						int temp_z = temp.GetCoordinate().GetZ();
						for(int m = 0 ; m<temp.GetConnectedNodeSize(); m++) {
							Node temp2 = temp.GetConnectedNode(m);
							int temp_x2 = temp2.GetCoordinate().GetX();
							int temp_y2 = temp2.GetCoordinate().GetY();
							int temp_z2 = temp2.GetCoordinate().GetZ();
							int DifferenceX = Math.abs(temp_x-temp_x2);
							int DifferenceY = Math.abs(temp_y-temp_y2);
							int DifferenceZ = Math.abs(temp_z-temp_z2);

							if(DifferenceX <= 1 && DifferenceY <= 1 && DifferenceZ <= 1) {
								if(!MergeNodeList.contains(temp2)) {
									MergeNodeList.add(temp2);									
								}
							}
						}					
					}
				}

				// Single-node clusters are left alone; larger ones go to Node.MergeNode.
				if(!(MergeNodeList.size() <= 1)) {
					Node.MergeNode(MergeNodeList);
				}

			}

		}

	}

	public void CompPortalHepaticVessel (Graph Portal, Graph Hepatic) {

	}


}
