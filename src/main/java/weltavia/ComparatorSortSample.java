/*
 * Sorts a list of employee records by employee number with a custom Comparator and prints each
 * record as number:name. The records are inserted as 1, 5, 3, 9, 7 and print in the order 1, 3, 5,
 * 7, 9. SyainClass holds the data and SyainComparator defines the order.
 */
package weltavia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ComparatorSortSample {
    public static void main(String[] args) {
        //リストを生成
        ArrayList<SyainClass> al = new ArrayList<SyainClass>();
        
        //リストに追加する
        al.add(new SyainClass(1, "太郎"));
        al.add(new SyainClass(5, "次郎"));
        al.add(new SyainClass(3, "三郎"));
        al.add(new SyainClass(9, "四郎"));
        al.add(new SyainClass(7, "五郎"));
        
        //社員番号でソート
        Collections.sort(al, new SyainComparator());
        
        // The iterator walks the list in its sorted order.
        Iterator<SyainClass> it = al.iterator();

        
        while(it.hasNext()) {
            SyainClass data = it.next();
            System.out.println(
            new StringBuilder()
            .append(data.getSyainNo())
            .append(":")
            .append(data.getSyainName())
            .toString()
            );
        }
    }
    
    /**
     * Orders records by ascending employee number. Comparing the ints directly avoids the overflow
     * that subtracting them could cause.
     */
    static class SyainComparator implements Comparator<SyainClass> {
        @Override
        public int compare(SyainClass a, SyainClass b) {
            
            int no1 = a.getSyainNo();
            int no2 = b.getSyainNo();
            
            // Returns only -1, 0 or 1. Equal numbers compare as 0, so Collections.sort, which is
            // stable, keeps their insertion order.
            if(no1 > no2) {
                return 1;
            } else if (no1 == no2) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * An immutable pair of employee number and name; both fields are set only by the constructor.
     */
    static class SyainClass {

        private int syainNo;
        private String syainName;
        
        public SyainClass(int syainNo, String syainName) {
            this.syainNo = syainNo;
            this.syainName = syainName;
        }
        
        public int getSyainNo() {
            return this.syainNo;
        }
        
        public String getSyainName() {
            return this.syainName;
        }
    }
}
