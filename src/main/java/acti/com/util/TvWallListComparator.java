/*
 * Orders TV-wall list items by ascending id, returning 0 for equal ids, so sorting puts id 3
 * before id 7.
 */
package acti.com.util;

import acti.com.tvwall.TVWallItemInList;

import java.util.Comparator;

public class TvWallListComparator implements Comparator<TVWallItemInList>{
	/**
	 * 透过id, 将TVwall的两两项目进行排序
	 */
	@Override
	public int compare(TVWallItemInList lhs, TVWallItemInList rhs) {
		if (lhs.id < rhs.id) {
			return -1;
		}else if (lhs.id > rhs.id) {
			return 1;
		}
		return 0;
	}
}
