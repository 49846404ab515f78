/*
 * Holds a mutable flag value that tells a listener which request finished.
 */
package oauth.common;

public class Operation<FLAG> {
	private FLAG flag;

	public Operation(FLAG flag) {
		this.flag = flag;
	}
	
	public FLAG getFlag(){
		return flag;
	}
	
	
	public void setFlag(FLAG flag){
		this.flag=flag;
	}
}
