/*
 * Grid index arithmetic for a TV wall cell on a grid numbered row by row, with rowLength cells per
 * row, relative to the cell's top-left index leftNorth.
 */
package acti.com.tvwall;

public class TvWallCell {
    public int rowLength = 0;
    public int leftNorth;
    public int rightNorth;
    public int leftSouth = 0;
    public int rightBottom;
    public int cellId;
    public String token;

    public TvWallCell(int rowLength) {
        this.rowLength = rowLength;
    }

    public int getRightNorth(int index) {
        int right = index%rowLength - (leftNorth%rowLength) + 1;
        int result = leftNorth - 1 + right;
        if (index == leftSouth || result%rowLength <= (leftNorth%rowLength)) {
            result = leftNorth;
        }

        if (result > index) {
            return index;
        }
        return result;
    }

    /**
     * Returns the index in index's row that shares leftNorth's column. With rowLength 4 and
     * leftNorth 5, index 10 gives 2*4 + 1 = 9.
     */
    public int getLeftSouth(int index) {
        index = index/rowLength;
        int result = index*rowLength + leftNorth%rowLength;
        return result;
    }
}
