/*
 * Holds a square matrix of doubles in a flat array and finds its eigenvalues and eigenvectors with
 * the Jacobi rotation method. CalcEigenVal works on a copy, so the values set through SetVal stay
 * unchanged. It repeatedly asks GetMaxVal for the largest off-diagonal element, whose position
 * GetMaxVal leaves in the fields p and q. It then rotates that element to zero and builds up the
 * rotations in the eigenvector matrix. At the end it sorts the eigenvalues ascending and keeps
 * each eigenvector column with its value.
 */
package weldeZa.MyFilter.Matrix;

import ij.IJ;

public class Matrix {
	/**
	 * The loop stops once the largest off-diagonal magnitude is no more than this.
	 */
	private final double EndVal=0.0001;
	private double Mat[];
	private double TempMat[];
	private double EigenVecMat[];
	private double EigenVal[];
	private int Size;
	/**
	 * p and q are written by GetMaxVal and read by the rotation step, so GetMaxVal must run before
	 * each rotation.
	 */
	private int p;
	private int q;
	
	public Matrix(int size){
		Mat= new double[size*size];
		TempMat=new double[size*size];
		EigenVecMat=new double[size*size];
		EigenVal=new double[size];
		Size=size;
	}	
	/**
	 * Storage is row-major, but callers pass the column first.
	 */
	public double GetMat(int column, int row){return Mat[row*Size+column];}
	public boolean SetVal(int column, int row, double Val){
	// Only the upper bounds are checked, so a negative index still reaches the array.
	if(row>=Size||column>=Size) return false;
	else Mat[row*Size+column] =Val;
	return true;
	}
	public double GetEigenVal(int i){return EigenVal[i];}
	public double GetEigenVec(int x,int y){return EigenVecMat[y*Size+x];}
	public void DisplayMat(){
		for(int i=0;i<this.Size;i++)
			for(int j=0;j<this.Size;j++){
				IJ.log("a"+i+j+"= "+Mat[i*Size+j]);
			}
	}
	// Jacobi rotations until the largest off-diagonal element falls below EndVal
	public void CalcEigenVal(){
		for(int i=0;i<Size;i++) 
			for(int j=0;j<Size;j++){
				// TempMat gets a copy of Mat, so the rotations leave the stored matrix untouched.
				double t=Mat[j*Size+ i];
				TempMat[j*Size+i]=t;
			}
		for(int i=0;i<Size;i++){
			for(int j=0;j<Size;j++){
				// Eigenvectors start as the identity, and each rotation is applied to them.
				if(i==j) EigenVecMat[j*Size+i]=1;
				else EigenVecMat[j*Size+i]=0;
			}
		}
		double max=GetMaxVal(TempMat);
		while(max>EndVal){
			max=GetMaxVal(TempMat);
			double app=TempMat[p*Size+p];
			double apq=TempMat[q*Size+p];
			double aqq=TempMat[q*Size+q];
			double alpha=(app-aqq)/2;
			double beta=-apq;
			// Example: with [[2,1],[1,2]], alpha=0 and beta=-1, so gamma=0 and c=s=√0.5; the new
			// diagonal becomes 1 and 3 and the pair element becomes 0.
			double gamma=Math.abs(alpha)/(Math.sqrt(alpha*alpha+beta*beta));
			double s=Math.sqrt((1-gamma)/2);
			double c=Math.sqrt((1+gamma)/2);
			if(alpha*beta<0) s=-s;
			for(int i=0;i<Size;i++){
				if(i!=p&&i!=q){
				double temp=c*TempMat[p*Size+i]-s*TempMat[q*Size+i];
				TempMat[q*Size+i]=s*TempMat[p*Size+i]+c*TempMat[q*Size+i];
				TempMat[p*Size+i]=temp;
				}
			}
			// Rows p and q are copied into columns p and q, which keeps TempMat symmetric.
			for(int i=0;i<Size;i++){
				if(i!=p&&i!=q){
					TempMat[i*Size+p]=TempMat[p*Size+i];
					TempMat[i*Size+q]=TempMat[q*Size+i];
				}
			}
			TempMat[p*Size+p]=c*c*app+s*s*aqq-2*s*c*apq;
			TempMat[p*Size+q]=s*c*(app-aqq)+(c*c-s*s)*apq;
			TempMat[q*Size+p]=TempMat[p*Size+q];
			TempMat[q*Size+q]=s*s*app+c*c*aqq+2*s*c*apq;
			// The same rotation is applied to columns p and q, so column i ends up as the
			// eigenvector for diagonal entry i.
			for(int i=0;i<Size;i++){
				double temp=c*EigenVecMat[i*Size+p]-s*EigenVecMat[i*Size+q];
				EigenVecMat[i*Size+q]=s*EigenVecMat[i*Size+p]+c*EigenVecMat[i*Size+q];
				EigenVecMat[i*Size+p]=temp;
			}

		}
		for(int i=0;i<Size;i++){
			EigenVal[i]=TempMat[i*Size+i];
		}
		// A selection sort puts the eigenvalues in ascending order and swaps the matching
		// eigenvector columns along with them.
		for(int i=0;i<Size;i++){
			double min=EigenVal[i];
			int minpoint=i;
			for(int j=i+1;j<Size;j++){
				if(min>EigenVal[j]){
					min=EigenVal[j];
					minpoint=j;
				}
				
			}
			if(minpoint!=i){
				EigenVal[minpoint]=EigenVal[i];
				EigenVal[i]=min;
				for(int n=0;n<Size;n++){
					double temp=EigenVecMat[n*Size+i];
					EigenVecMat[n*Size+i]=EigenVecMat[n*Size+minpoint];
					EigenVecMat[n*Size+minpoint]=temp;
				}
			}
		
		}
		
	}
	private double GetMaxVal(double Mat[]){
		// The search starts from element index 1 with p=0 and q=1, so Size must be at least 2;
		// only the upper triangle (j>i) is scanned.
		double max=Math.abs(Mat[1]);
		p=0;q=1;
		for(int i=0;i<Size;i++)
			for(int j=i+1;j<Size;j++){
				if(max<(Math.abs(Mat[i*Size+j]))){
					max=Math.abs(Mat[i*Size+j]);
					p=j;
					q=i;
				}
			}
			return max;
	}
	
}
