/*
 * Supplies DrawGraph3D with the paraboloid z − Tz = Ax(x − Tx)² + Ay(y − Ty)². The constructors
 * and Set overloads change its coefficients and its offset.
 */
package hl.util;

public class Parabola extends DrawGraph3D {
	double Ax,Ay;
	
	// パラメータ
	double Tx=0,Ty=0,Tz=0;
	public Parabola(){
	}
	
	public Parabola(double Ax,double Ay){
		this.Ax=Ax;
		this.Ay=Ay;
	}

	public Parabola(double Ax,double Ay,double Tx,double Ty,double Tz){
		this.Ax=Ax;
		this.Ay=Ay;
		this.Tx=Tx;
		this.Ty=Ty;
		this.Tz=Tz;
	}

	public void Set(double Ax,double Ay){
		this.Ax=Ax;
		this.Ay=Ay;
	}
	
	public void Set(double Tx,double Ty,double Tz){
		this.Tx=Tx;
		this.Ty=Ty;
		this.Tz=Tz;
	}

	public void Set(double Ax,double Ay,double Tx,double Ty,double Tz){
		this.Ax=Ax;
		this.Ay=Ay;
		this.Tx=Tx;
		this.Ty=Ty;
		this.Tz=Tz;
	}

	
	double function(double x,double y,double z){
		x-=Tx;
		y-=Ty;
		z-=Tz;
		
		return(Ax*x*x+Ay*y*y-z);
	}
}
