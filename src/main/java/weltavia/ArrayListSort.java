/*
 * Builds a fixed symmetric 3x3 matrix with Jama and prints it, its eigenvalue matrix and its
 * eigenvector matrix. It then wraps each diagonal eigenvalue with a row and column label in a
 * list. The list is sorted with elementComparator and printed one entry per line as
 * value:(row,col).
 */
package weltavia;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ArrayListSort {
    public static void main(String[] args) {
        double[][] array = {
            {4.0, -1.0, 1.0},
            {-1.0, 4.0, -1.0},
            {1.0, -1.0, 4.0}
        };
        Matrix D1 = new Matrix(array);
        System.out.println("Matrix D");
        System.out.println("Matrix D");
        // print(3,3) prints each entry in a field 3 characters wide with 3 digits after the
        // decimal point.
        D1.print(3,3);

        System.out.println("Eigen values of Matrix D");
        // For a symmetric input, getD holds the real eigenvalues on its diagonal and zeros
        // elsewhere, so only (0,0), (1,1) and (2,2) are read below.
        Matrix EigenVals = D1.eig().getD();
        EigenVals.print(3,3);
        
        System.out.println("Eigen vectors of Matrix D");
        Matrix eigenVec = D1.eig().getV();
        eigenVec.print(3,3);        
        
        ArrayList<sortMatrixElements> al = new ArrayList<sortMatrixElements>();
        // The labels are 1-based, so the value read from get(0, 0) is tagged (1,1).
        al.add(new sortMatrixElements(EigenVals.get(0, 0), 1,1));
        al.add(new sortMatrixElements(EigenVals.get(1, 1), 2,2));
        al.add(new sortMatrixElements(EigenVals.get(2, 2), 3,3));
        Collections.sort(al, new elementComparator());
        
        Iterator<sortMatrixElements> it = al.iterator();


        while(it.hasNext()) {
            sortMatrixElements data = it.next();
            System.out.println(
            new StringBuilder()
            .append(data.getValue())
            .append(":(")
            .append(data.getRow())
            .append(",")
            .append(data.getColumn())
            .append(")")
            .toString()
            );
        }

    }
}
