/*
 * Holds a message template: its channel type, title, label index, To/Cc/Bcc addresses kept as
 * comma-separated strings, subject, body, and photo and location flags. Static helpers split and
 * join those address strings and decide whether an SMS template must go as MMS. getDisplayCaption
 * picks a caption from the title, the subject or the first non-blank body line, in that order.
 */
package jp.valvirio.tapmailer.model;

public class Template {
	public static final int EMAIL = 0; //メール
	public static final int SMS = 1; //SMS
	public static final int TWITTER = 2; //Twitter
	public static final int LINE = 3; // LINE

	/**
	 * Longest SMS body in characters: a 70-character body stays SMS and a 71-character body makes
	 * isMMS true.
	 */
	public static final int LENGTH_SMSBODY = 70;

	private long mId = 0;
	private int mSeq = 0;
	private int mMailType = 0;
	private String mTemplateTitle = "";
	private int mLabelIndex = 0;
	private String mToAddress = "";
	private String mCcAddress = "";
	private String mBccAddress = "";
	private String mSubject = "";
	private String mBody = "";
	private boolean mPhoto = false;
	private boolean mLocation = false;

	public Template(long id){
		mId = id;
	}

	public void setId(long id){
		mId = id;
	}

	public long getId(){
		return mId;
	}

	public int getSeq(){
		return mSeq;
	}

	public void setSeq(int seq){
		mSeq = seq;
	}

	public int getMailType(){
		return mMailType;
	}

	public void setMailType(int mailType){
		mMailType = mailType;
	}

	public String getTemplateTitle(){
		return mTemplateTitle;
	}

	public void setTemplateTitle(String templateTitle){
		mTemplateTitle = templateTitle;
	}

	public int getLabelIndex(){
		return mLabelIndex;
	}

	public void setLabelIndex(int labelIndex){
		mLabelIndex = labelIndex;
	}

	public String getToAddress(){
		return mToAddress;
	}

	/**
	 * Each address array comes from addressSplit, so an empty field gives an empty array and
	 * entries come back trimmed.
	 */
	public String[] getToAddressArray(){
		return addressSplit(mToAddress);
	}

	public void setToAddress(String address){
		mToAddress = address;
	}

	public boolean isToAddressContainEmailAddress(){
		return containEmailAddress(mToAddress);
	}

	public String getCcAddress(){
		return mCcAddress;
	}

	public String[] getCcAddressArray(){
		return addressSplit(mCcAddress);
	}

	public void setCcAddress(String address){
		mCcAddress = address;
	}

	public String getBccAddress(){
		return mBccAddress;
	}

	public String[] getBccAddressArray(){
		return addressSplit(mBccAddress);
	}

	public void setBccAddress(String address){
		mBccAddress = address;
	}

	public String getSubject(){
		return mSubject;
	}

	public void setSubject(String subject){
		mSubject = subject;
	}

	public String getBody(){
		return mBody;
	}

	public void setBody(String body){
		mBody = body;
	}

	public boolean getPhoto(){
		return mPhoto;
	}

	public void setPhoto(boolean ismark){
		mPhoto = ismark;
	}

	public boolean getLocation(){
		return mLocation;
	}

	public void setLocation(boolean ismark){
		mLocation = ismark;
	}

	public String getBody1stLine(){
        String caption = "";
        // Splitting on "\n" alone is enough, because trim() also strips a trailing "\r". Example:
        // "\n  \n  Hello \nWorld" gives "Hello", and a body of only blank lines gives "".
        String[] lines = mBody.split("\n");
        for(String line : lines){
            String text = line.trim();
            if(!text.isEmpty()){
            	caption = text;
            	break;
            }
        }
        return caption;
	}

	/*
	 * this object MMS check
	 */
	public boolean isMMS(){
		// Only SMS templates can become MMS; email and the other channels always return false.
		if(mMailType != SMS){
			return false;
		}
		return isMMS(mToAddress, mSubject, mBody);
	}

	public String getDisplayCaption(String alternateStringForNull){
		String caption;

		// The first non-empty source wins. Example: an empty title with subject "Hi" gives "Hi"
		// whatever the body holds.
		if(!getTemplateTitle().isEmpty()){
        	caption = getTemplateTitle();
        }else if(!getSubject().isEmpty()){
        	caption = getSubject();
        }else if(!getBody1stLine().isEmpty()){
        	caption = getBody1stLine();
        }else{
        	caption = alternateStringForNull;
        }

		return caption;
	}

	static public boolean isMMS(String toAddress, String subject, String body){
		// Any one of four conditions makes a message MMS: more than one recipient, a recipient
		// that looks like an email address, a non-empty subject, or a body longer than
		// LENGTH_SMSBODY.
		if(addressSplit(toAddress).length > 1 ||
				containEmailAddress(toAddress) ||
				!subject.isEmpty() ||
				body.length() > LENGTH_SMSBODY){
			return true;
		}
		return false;
	}

	static public boolean containEmailAddress(String address){
		// matches() needs the whole string to match, but the leading and trailing ".*" make this
		// true whenever any ASCII letter or '@' appears anywhere. Strings of only digits, '+', '-'
		// and spaces give false.
		if(address.matches(".*([a-z]|[A-Z]|@).*")){
			return true;
		}
		return false;
	}

	//アドレスをカンマで分割する
	static public String[] addressSplit(String str){
		String[] array = new String[]{};
		if(str==null || str.isEmpty()){
			return array;
		}else{
			// String.split drops trailing empty pieces but keeps inner ones: "a,b," gives
			// ["a","b"], and "a,,b" gives ["a","","b"].
			array = str.split(",");
			for(int i=0; i<array.length; i++){
				array[i] = array[i].trim();
			}
			return array;
		}
	}

	//toAddress join
	static public String addressJoin(String[] address){

        int count = 0;
        StringBuilder sb = new StringBuilder();
        for(String aAddress: address){
        	// Blank entries are skipped, and the comma goes only before the second and later kept
        	// entries. Example: ["a"," ","b "] gives "a,b".
        	if(aAddress.trim().length() == 0){
        		continue;
        	}
        	if(count > 0){
        		sb.append(",");
        	}
        	sb.append(aAddress.trim());
        	count++;
        }
        return sb.toString();
	}

}
