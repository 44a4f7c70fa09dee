/*
 * Gathers two independent, growing lists of strings: addData fills one and addRequest the other,
 * and each getter hands back its list.
 */
package ctb.utils.com.tasks.objects;

import java.util.ArrayList;

public class CheckResponse {

    private ArrayList<String> dataList = new ArrayList<>();
    private ArrayList<String> skus = new ArrayList<>();

    public CheckResponse(){

    }

    public void addData(String req){
        dataList.add(req);
    }

    public ArrayList<String> getData(){
        return dataList;
    }

    /**
     * Appends to the skus list, not to dataList.
     */
    public void addRequest(String req){
        skus.add(req);
    }

    public ArrayList<String> getSkus(){
        return skus;
    }



}
