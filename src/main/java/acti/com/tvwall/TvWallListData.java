/*
 * Holds one page of list rows, with its page number.
 */
package acti.com.tvwall;

import com.zendeza.data.Bean;

import java.util.List;

public class TvWallListData {
    public List<? extends Bean> leftList;
    public List<? extends Bean> rightList;
    public int pageNumber = 0;
}
