/*
 * A first-in, first-out demo: it adds the integers 1 to 5 to a LinkedList used as a queue, then
 * removes them from the head until the list is empty, printing 1 through 5 in order. main runs it
 * through IJ.runPlugIn.
 */
package weltavia;

import ij.IJ;
import ij.plugin.PlugIn;

import java.util.LinkedList;

public class Queue_test implements PlugIn {
    public static void main(String[] args) {
        IJ.runPlugIn("weltavia.Queue_test","");
    }

    @Override
    public void run(String arg) {
        LinkedList<Integer> ll = new LinkedList<Integer>();

        ll.offer(new Integer(1));   // put data in the queue
        ll.offer(new Integer(2));
        ll.offer(new Integer(3));
        ll.offer(new Integer(4));
        ll.offer(new Integer(5));

        while(!ll.isEmpty()){
            // Checking isEmpty first means poll never returns null here, which would throw when
            // unboxed to int.
            int a = ll.poll();
            System.out.println(a);
        }
    }

}
