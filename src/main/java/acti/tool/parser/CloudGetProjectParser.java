/*
 * Parses a JSON array of projects, each with UID and Name, sorts them by name and stores the list
 * in DataManager. It then records the product as "Cloud". parse returns false on any exception.
 */
package acti.tool.parser;

import acti.data.struct.CloudProject;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.tool.sort.Sort;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudGetProjectParser{
	
	public boolean parse(InputStream in){
		boolean bSuccess =true;
		BufferedReader stream =  new BufferedReader(new InputStreamReader(in));
    	StringBuilder result =  new StringBuilder();
    	String line;
    	CloudProject project;
    	ArrayList<CloudProject> _projectList = new ArrayList<CloudProject>();
		try{
			while ((line = stream.readLine()) != null) {
				result.append(line);  
			}
			
			//Parse Json 
			JSONArray json = new JSONArray(result.toString());
			for(int i=0 ; i<json.length() ; i++){
				project = new CloudProject();
				JSONObject obj = json.getJSONObject(i);
				project.setId(obj.getString("UID"));
				project.setName(obj.getString("Name"));
				_projectList.add(project);
			}
			
			// The sort is given the inclusive index range from 0 to the last index.
			Sort.ElementSortByName(_projectList, 0, _projectList.size() - 1);
			DataManager.getInstance().setCloudProjectList(_projectList);
			
			// Product info is set only after the project list has been stored; an earlier
			// exception skips both.
			ProductInfo pi = new ProductInfo();
			pi.setProduct("Cloud");
			DataManager.getInstance().setProductInfo(pi);
		}
		catch(Exception e){
			bSuccess =false;
		}
		return bSuccess;
	}
}
