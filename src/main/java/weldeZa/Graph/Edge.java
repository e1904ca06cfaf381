/*
 * Holds one connection between two Node endpoints, with the skeleton voxels traced along it and a
 * path length set from outside. It also keeps the straight-line distance between its endpoints,
 * recomputed whenever the endpoints are set. CalcWeight turns this edge's length, the lengths of
 * the other edges at each endpoint and the angles there into a weight through WeightFunc4 and
 * AngleWeightFunc. The Node neighbour and edge lists must be filled before weighting, since the
 * weight functions read them.
 */
package weldeZa.Graph;

import ij.IJ;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Edge {
	private Node n1,n2;
	private float radius;
	private float minradius;
	private float length;
	private float distance;
	private boolean included_tree = false;
	private float angle;
	private float weight;
	/**
	 * Raw list whose elements are Point3D; GetCoordinateList casts them on read.
	 */
	private ArrayList CoordinateList;
	private short BranchCnt = 0;
	public float Probability = 0;

	public Edge(Node n1, Node n2) {
		this.n1 = n1;
		this.n2 = n2;
		distance = CalcDistance();
		angle = 0.f;
		weight = 0.f;
		CoordinateList = new ArrayList();
	}

	/**
	 * Leaves n1 and n2 null and distance at 0 until ChangeConnectedNode is called.
	 */
	public Edge() {
		angle = 0.f;
		weight = 0.f;
		CoordinateList = new ArrayList();
	}

	public void AddCoordinateList(Point3D p) {
		CoordinateList.add(p);
	}

	public Point3D GetCoordinateList(int i) {
		return (Point3D) CoordinateList.get(i);
	}

	public int GetCoordinateListSize() {
		return CoordinateList.size();
	}

	public void ChangeConnectedNode(Node node1, Node node2) {
		n1 = node1;
		n2 = node2;
		distance = CalcDistance();		
	}

	public void SetBranchCnt(short cnt){
		BranchCnt = cnt;
	}

	public short GetBranchCnt() {
		return BranchCnt;
	}

	public void SetRadius(float radius) {
		this.radius = radius;
	}

	public double GetRadius() {
		return radius;
	}

	public void SetMinRadius(float radius) {
		minradius = radius;		
	}

	public double GetMinRadius() {
		return minradius;
	}

	public void SetLength(float length) {
		this.length = length;
	}

	public float GetLength() {
		return this.length;
	}


	private float CalcDistance() {
		// Also stores the result into distance, so callers may ignore the return value.
		distance = (float)Point3D.Distance(n1.GetCoordinate(), n2.GetCoordinate());
		return distance;
	}

	public void SetIncludedTree(boolean b) {
		included_tree = b;		
	}

	public boolean GetIncludedTree() {
		return included_tree;
	}

	public void SetAngle(float a) {
		angle = a;
	}

	public float GetAngle() {
		return angle;
	}

	public double GetDistance() {
		return distance;
	}

	/**
	 * True when both edges join the same unordered pair of nodes by equals, e.g. A--B against
	 * B--A.
	 */
	public boolean CheckConnectedLoopNode(Edge e) {
		if((n1.equals(e.n1) && n2.equals(e.n2)) || (n1.equals(e.n2) && n2.equals(e.n1))){ return true;}
		else {return false;}
	}


	public Edge CompEdgeLength(Edge e) {
		// On a tie, e is returned.
		if(this.length < e.length)	return this;
		else return e;
	}

	public Edge CompEdgeWeight(Edge e) {
		if(this.weight < e.weight)	return this;
		else return e;
	}

	public Node GetN1() {
		return n1;
	}

	public Node GetN2() {
		return n2;
	}

	public String GetStringN1N2() {
		return n1+"--"+n2;
	}


	public float GetWeight() {
		return weight;
	}

	/**
	 * The weight is c times WeightFunc4(gamma3), logged when print is set.
	 */
	public void CalcWeight(float a, float b, float c, float gamma1, float gamma3, boolean print) {
		float f4 = c*WeightFunc4(gamma3);
		if(print) IJ.log(f4+"");
		weight = f4;
	}

	public void CalcWeight(float a, float b, float c, float gamma1, float gamma3) {
		CalcWeight(a, b, c, gamma1, gamma3, false);
	}

	public float WeightFunc1 (float gamma) {
		float out;
		// Example: path length 10, endpoint distance 8 and gamma 2 give (1-0.8)^2 = 0.04; a
		// perfectly straight edge gives 0.
		out = (float) Math.pow(1-distance/length, gamma);
		return out;
	}



	public float WeightFunc2() {
		float out;
		out = this.length/radius;
		return out;

	}

	/**
	 * At each endpoint, takes the largest angle over neighbour pairs in which exactly one member
	 * is the other endpoint. It also takes the longest edge at either endpoint, starting from this
	 * edge's own length. The result is ((angle1+angle2)/360 * (Lmax-L)/Lmax)^gamma, which is 0 for
	 * positive gamma when this edge is the longest.
	 */
	public float WeightFunc3(float gamma) {

		int NumEdge1 = n1.GetConnectedNodeSize();
		int NumEdge2 = n2.GetConnectedNodeSize();
		float f3;

		float angle1max = 0.f, angle2max = 0.f;
		float length_max = this.GetLength();
		float length_interest = this.GetLength();

		for(int i = 0; i < NumEdge1; i++) {
			for(int j = i + 1; j < NumEdge1; j++) {
				Node tempn1 = n1.GetConnectedNode(i);
				Node tempn2 = n1.GetConnectedNode(j);
				if((!tempn1.equals(n2) && tempn2.equals(n2)) || (tempn1.equals(n2) && !tempn2.equals(n2))){
					float temp_angle = Node.CalcAngle(tempn1, n1, tempn2);
					if(temp_angle > angle1max){angle1max = Node.CalcAngle(tempn1, n1, tempn2);}				
				}
			}
		}

		for(int i = 0; i < NumEdge2; i++) {
			for(int j = i + 1; j < NumEdge2; j++) {
				Node tempn1 = n2.GetConnectedNode(i);
				Node tempn2 = n2.GetConnectedNode(j);
				if((!tempn1.equals(n1) && tempn2.equals(n1)) || (tempn1.equals(n1) && !tempn2.equals(n1))){
					float temp_angle = Node.CalcAngle(tempn1, n2, tempn2);
					if(temp_angle > angle2max){angle2max = Node.CalcAngle(tempn1, n2, tempn2);}				
				}
			}
		}

		for(int i = 0; i < NumEdge1; i++) {
			if(length_max < n1.GetConnectedEdge(i).length) length_max = n1.GetConnectedEdge(i).length;
		}

		for(int i = 0; i <NumEdge2; i++) {
			if(length_max < n2.GetConnectedEdge(i).length) length_max = n2.GetConnectedEdge(i).length;
		}

		f3 = (float) (Math.pow((angle1max + angle2max)/360*(length_max-length_interest)/length_max,gamma));

		return f3;
	}


	/**
	 * Scores each endpoint separately and returns the lower score, so one weak end gives a low
	 * weight. For each end it finds the largest and smallest Node.CalcAngle between the opposite
	 * endpoint and each neighbour. It also finds the longest edge at that end, starting from this
	 * edge's length so Lmax is never below L.
	 */
	public float WeightFunc4(float gamma) {

		int NumEdge1 = n1.GetConnectedNodeSize();
		int NumEdge2 = n2.GetConnectedNodeSize();
		float f4a, f4b, f4;

		float angle1max = 0.f, angle2max = 0.f;
		float angle1min = 180.f, angle2min = 180.f;
		float length1_max = this.GetLength();
		float length2_max = this.GetLength();
		float length_interest = this.GetLength();

		for(int i = 0; i < NumEdge1; i++) {
			Node tempn1 = n1.GetConnectedNode(i);
			float temp_angle = Node.CalcAngle(n2, n1, tempn1);
			if(temp_angle > angle1max){angle1max = temp_angle;}			
		}

		for(int i = 0; i < NumEdge2; i++) {
			Node tempn1 = n2.GetConnectedNode(i);
			float temp_angle = Node.CalcAngle(n1, n2, tempn1);
			if(temp_angle > angle2max){angle2max = temp_angle;}			
		}

		for(int i = 0; i < NumEdge1; i++) {
			Node tempn1 = n1.GetConnectedNode(i);
			float temp_angle = Node.CalcAngle(n2, n1, tempn1);
			if(temp_angle < angle1min){angle1min = temp_angle;}			
		}

		for(int i = 0; i < NumEdge2; i++) {
			Node tempn1 = n2.GetConnectedNode(i);
			float temp_angle = Node.CalcAngle(n1, n2, tempn1);
			if(temp_angle < angle2min){angle2min = temp_angle;}			
		}


		for(int i = 0; i < NumEdge1; i++) {
			if(length1_max < n1.GetConnectedEdge(i).length) {length1_max = n1.GetConnectedEdge(i).length;}
		}

		for(int i = 0; i <NumEdge2; i++) {
			if(length2_max < n2.GetConnectedEdge(i).length) {length2_max = n2.GetConnectedEdge(i).length;}
		}
		// Example: a largest angle of 120 gives 1, since the 90,90 ramp is a step at 90. A
		// smallest angle of 20 gives (20-10)/20 = 0.5, and L 4 with Lmax 10 gives 0.6, so with
		// gamma 1 f4a = 0.3. With positive gamma, an end whose largest angle is below 90 scores 0.
		f4a = (float) (Math.pow(AngleWeightFunc(angle1max,90,90)*AngleWeightFunc(angle1min,10,30)*(length1_max-length_interest)/length1_max,gamma));
		f4b = (float) (Math.pow(AngleWeightFunc(angle2max,90,90)*AngleWeightFunc(angle2min,10,30)*(length2_max-length_interest)/length2_max,gamma));

		f4 = Math.min(f4a, f4b);
		return f4;
	}



	@Override
	public String toString() {
		DecimalFormat df = new DecimalFormat();
		df.applyPattern("0");
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		// Each value is printed with exactly two decimals, e.g. 3.14159 as 3.14.
		return "r:"+df.format(radius)+" l:"+df.format(length)+" d:"+df.format(distance);
	}


	/**
	 * Linear ramp: 0 up to a1, 1 from a2 on, and (anglein-a1)/(a2-a1) in between, e.g. (20,10,30)
	 * gives 0.5. When a1 equals a2 the middle case never holds, so it becomes a step at a2.
	 */
	private double AngleWeightFunc(double anglein, double a1, double a2) {
		double out;
		if(anglein > a1 && anglein < a2) {
			out = (anglein - a1)/(a2 - a1);
		} else if(anglein >= a2) {
			out = 1.f;
		} else {
			out =0.f;
		}
		return out;
	}
}
