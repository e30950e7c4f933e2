/*
 * Get and set access to a message id used for responses.
 */
package b2b.platform.base;

public interface IResponse {
	public String getMsgIdResponse();
	public void setMsgIdResponse(String id);
}
