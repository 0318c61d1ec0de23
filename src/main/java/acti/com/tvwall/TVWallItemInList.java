/*
 * Plain data bean for one TV wall row: id, name and sorted position.
 */
package acti.com.tvwall;

import com.zendeza.data.Bean;

public class TVWallItemInList extends Bean {
    public int indexInTotal;
    public int id;
    public String name;
}
