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
	  * Compares this entry's order with the other entry's order, each parsed as an int, or 0 when
	  * that order is missing or not numeric. A non-ModelEntry argument throws ClassCastException.
	  */
	 @Override
	 public int compareTo(Object other){
		 ModelEntry entry = (ModelEntry) other;
		 int orderInt = 0;
		 int thisOrderInt = 0;
		 
		 try{
				 thisOrderInt = Integer.parseInt(this.order);
			}
	        catch (Exception e){
	        	//order number not filled
	        }
		 
		 try{
				 orderInt = Integer.parseInt(entry.order);
			}
	        catch (Exception e){
	        	//order number not filled
	        }
		 
		return Integer.compare(thisOrderInt, orderInt);
	 }

}
