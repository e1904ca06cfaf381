/*
 * A first-in, first-out demo with point3Di objects: three points are added to a LinkedList used as
 * a queue, then removed from the head until the list is empty. Each point is printed in the order
 * it was added. main runs it through IJ.runPlugIn.
 */
package weltavia;

import base.point3Di;

import ij.IJ;
import ij.plugin.PlugIn;

import java.util.LinkedList;

public class Queue_test_point3Di implements PlugIn {
    public static void main(String[] args) {
        IJ.runPlugIn("weltavia.Queue_test_point3Di","");
    }

    @Override
    public void run(String arg) {
        LinkedList<point3Di> ll = new LinkedList<point3Di>();

        ll.offer(new point3Di(1,11,111));   // put data in the queue
        ll.offer(new point3Di(2,22,222));
        ll.offer(new point3Di(3,33,333));

        while(!ll.isEmpty()){
            // poll removes and returns the head, and println prints the point through its
            // toString.
            point3Di a = ll.poll();
            System.out.println(a);
        }
    }
}
