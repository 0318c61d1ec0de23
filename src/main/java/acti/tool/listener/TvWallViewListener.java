/*
 * Callback that reports a clicked TV wall cell index together with its mapper.
 */
package acti.tool.listener;

import acti.com.tvwall.TvWallMapper;

public interface TvWallViewListener {
    void onClickCell(int cellIndex, TvWallMapper tvWallMapper);
}
