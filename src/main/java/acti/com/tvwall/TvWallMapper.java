/*
 * Parses a layout string into the cells of a TV wall grid when the object is constructed. A
 * comma-separated layout becomes a character grid that is walked row by row: each distinct non-"*"
 * character becomes one cell in tvWallCellMap spanning every position it covers, and each "*"
 * becomes its own one-position cell in smallCellList. A numeric layout instead yields a square
 * grid of single cells. Positions are flat row-major indices, x + y*rowLength, and cellId numbers
 * cells in the order they are first met. The rectangle fields are only read here, by
 * getRectString.
 */
package acti.com.tvwall;

import java.util.ArrayList;
import java.util.HashMap;

public class TvWallMapper
{
	public HashMap<String , TvWallCell> tvWallCellMap = new HashMap<String , TvWallCell>();
	public ArrayList<TvWallCell> smallCellList = new ArrayList<TvWallCell>();
	public String screenName;
	public String screenNumber;
	public float top, left, right;
	public float bottom = 0;
	/**
	 * Grid size in rows and cells per row; both stay 0 when the layout matches neither form that
	 * mearsureSquare accepts.
	 */
	public int rowCount, rowLength = 0;
	private String screenId;
	private String layoutproto;
	
	public TvWallMapper(String proto)
	{
		layoutproto = proto;
		mearsureSquare(layoutproto);
	}
	
	public String getScreenId()
	{
		return screenId;
	}

	public void setScreenId(String screenId)
	{
		this.screenId = screenId;
	}
	public String getLayoutproto()
	{
		return layoutproto;
	}

	// Rows are separated by commas; each character is a cell token and "*" marks a single cell.
	// A plain number describes a square grid of single cells.
	private void mearsureSquare(String proto)
	{
		// A null or empty layout is treated as "*", which gives one 1 by 1 cell.
		if(proto == null || proto.equals(""))
		{
			proto = "*";
		}

		if(proto.contains(","))
		{
			int cellId = 1;
			// With commas removed, a character's index equals its row-major position x +
			// y*rowLength as long as each row is rowLength long, which the indexOf lookups in
			// sortCellInMap rely on.
			String noCommaTokenString = proto.replace(",", "");
			String[] tokenStringArray = proto.split(",");

			rowCount = tokenStringArray.length;
			// The first row's width sets rowLength for every row, and getSortTokenArray reads only
			// that many characters from each row.
			rowLength = tokenStringArray[0].length();

			String[][] rowTokenStringArray = getSortTokenArray(tokenStringArray , rowCount , rowLength);

			sortTvWallCell(cellId , noCommaTokenString , rowTokenStringArray);
		}
		else if(proto.length() == 1 && proto.equals("*") || proto.matches("^[0-9]*[1-9][0-9]*$"))
		{
			rowCount = 1;
			rowLength = 1;

			if(proto.matches("^[0-9]*[1-9][0-9]*$"))
			{
				// The count is rounded down to a square: "9" gives 3 by 3 cells, "5" gives 2 by 2,
				// and "1" gives 1 by 1.
				int eachCellCount = (int)Math.sqrt(Integer.parseInt("" + proto));
				rowCount = eachCellCount;
				rowLength = eachCellCount;
			}

			String token = "*";
			// A 1 by 1 grid, from "*" or "1", gets the token "1" instead of "*".
			if(rowCount == 1)
			{
				token = "1";
			}

			int cellId = 1;
			for(int y=0; y<rowCount; y++)
			{
				for(int x=0; x<rowLength; x++)
				{
					sortAllStarCell(cellId , token , x + y*rowLength);
					cellId++;
				}
			}
		}
	}

	private String[][] getSortTokenArray(String[] tokenStringArray , int rowCount , int rowLength)
	{
		String[][] rowTokenStringArray = new String[rowCount][rowLength];

		for(int y=0; y<rowCount; y++)
		{
			for(int x=0; x<rowLength; x++)
			{
				rowTokenStringArray[y][x] = String.valueOf(tokenStringArray[y].charAt(x));
			}
		}

		return rowTokenStringArray;
	}

	private int sortTvWallCell(int cellId , String fullString , String[][] rowTokenStringArray)
	{
		for(int y=0; y<rowCount; y++)
		{
			for(int x=0; x<rowLength; x++)
			{
				String token = rowTokenStringArray[y][x];
				
				if(!token.equals("*"))
				{
					// Named tokens advance cellId only when first seen, so "AAB,AAC" numbers A as
					// 1, B as 2 and C as 3.
					cellId = sortCellInMap(cellId , fullString , token);
				}
				else
				{
					sortAllStarCell(cellId , token , x + y*rowLength);
					cellId++;
				}
			}
		}

		return cellId;
	}

	/**
	 * Creates a token's cell the first time it appears, with leftNorth at the token's first index
	 * and rightBottom at its last, and lets TvWallCell derive the other two corners from
	 * rightBottom. For "AAB,AAC" (flat "AABAAC", rowLength 3), A gets leftNorth 0 and rightBottom
	 * 4. Later occurrences recompute the same bounds and return cellId unchanged.
	 */
	private int sortCellInMap(int cellId , String fullString , String token)
	{
		if(tvWallCellMap.get(token) == null)
		{
			TvWallCell tvWallCell = new TvWallCell(rowLength);
			tvWallCell.cellId = cellId;

			tvWallCell.token = token;
			tvWallCell.leftNorth = fullString.indexOf(tvWallCell.token);
			tvWallCell.rightBottom = fullString.lastIndexOf(tvWallCell.token);
			tvWallCell.rightNorth = tvWallCell.getRightNorth(tvWallCell.rightBottom);
			tvWallCell.leftSouth = tvWallCell.getLeftSouth(tvWallCell.rightBottom);

			tvWallCellMap.put(token, tvWallCell);

			cellId++;
		}
		else
		{
			TvWallCell tvWallCell = tvWallCellMap.get(token);
			tvWallCell.leftNorth = Math.min(fullString.indexOf(tvWallCell.token) , tvWallCell.leftNorth);
			tvWallCell.rightBottom = Math.max(fullString.lastIndexOf(tvWallCell.token) , tvWallCell.rightBottom);
			tvWallCell.rightNorth = tvWallCell.getRightNorth(tvWallCell.rightBottom);
			tvWallCell.leftSouth = tvWallCell.getLeftSouth(tvWallCell.rightBottom);

			tvWallCellMap.put(tvWallCell.token, tvWallCell);
		}

		return cellId;
	}

	/**
	 * A single cell has all four corners at one position and goes to smallCellList, not to the
	 * map.
	 */
	private void sortAllStarCell(int cellId , String token , int leftNorth)
	{
		TvWallCell tvWallCell = new TvWallCell(rowLength);

		tvWallCell.cellId = cellId;
		tvWallCell.token = token;
		tvWallCell.leftNorth = leftNorth;
		tvWallCell.rightBottom = leftNorth;
		tvWallCell.rightNorth = leftNorth;
		tvWallCell.leftSouth = leftNorth;

		smallCellList.add(tvWallCell);
	}

	/**
	 * Formats left,top,right,bottom with each value truncated to an int, so a left of 10.7 prints
	 * as 10.
	 */
	public String getRectString()
	{
		return new StringBuffer().append("" + (int)left).append("," + (int)top).append("," + (int)right).append("," + (int)bottom).toString();
	}
}
