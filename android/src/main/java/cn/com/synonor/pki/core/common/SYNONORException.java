/*
 * Unchecked exception that carries an optional numeric code, a message and a wrapped cause, each
 * of which can also be set after construction. getMessage puts together whichever of them are
 * present.
 */
package cn.com.synonor.pki.core.common;

/**
 * <p>自定义异常,CA安全组件异常</p>
 * 
 * */
public class SYNONORException extends RuntimeException {
	
	/**
	 * code is a boxed Integer so that no code means null, and getCode returns that null.
	 */
	private Integer code;
	
	private String msg;
	
	/**
	 * The cause is held here and read through getExp, since none of the constructors pass it to
	 * the superclass.
	 */
	private Throwable exp;
	
	public SYNONORException(String msg){
		this.msg = msg;
	}
	
	public SYNONORException(int code,String msg){
		this.code = code;
		this.msg = msg;
	}
	
	public SYNONORException(String msg,Throwable exp){
		this.msg = msg;
		this.exp = exp;
	}
	
	public SYNONORException(int code,String msg,Throwable exp){
		this.code = code;
		this.msg = msg;
		this.exp = exp;
	}

	public Integer getCode() {
		return code;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Throwable getExp() {
		return exp;
	}

	public void setExp(Throwable exp) {
		this.exp = exp;
	}

	@Override
	public String getMessage() {
		// Each part is added only when it is non-null: code 5 with message x and no cause gives a
		// code line and then a message line, and a cause adds its own message last.
		StringBuffer buff = new StringBuffer();
		
		if(null != code){
			buff.append("错误码: ");
			buff.append(String.valueOf(code));
			buff.append("\n");
		}
		
		if(null != msg){
			buff.append("错误信息:");
			buff.append(msg);
			buff.append("\n");
		}
		
		if(null != exp){
			buff.append("异常: ");
			buff.append(exp.getMessage());
		}
		
		return buff.toString();
	}
	
	
}
