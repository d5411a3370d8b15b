package app.download.model2;

public class ModelEntry implements Comparable
                           {
	public String label;
	public String order;
	public String value;
	public String extra;

	public ModelEntry(String label, String order, String value, String extra) {
		this.label = label;
		this.order = order;

		this.value = value;
		this.extra = extra;

	}

	 /**
	  * Returns the other entry's order parsed as an int, or 0 when that order is missing or not
	  * numeric. A non-ModelEntry argument throws ClassCastException.
	  */
	 @Override
	 public int compareTo(Object other){
		 ModelEntry entry = (ModelEntry) other;
		 int orderInt = 0;
		 
		 try{
				 orderInt = Integer.parseInt(entry.order);
			}
	        catch (Exception e){
	        	//order number not filled
	        }
		 
		return orderInt;
	 }

}
