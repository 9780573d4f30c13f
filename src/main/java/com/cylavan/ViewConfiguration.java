package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;

/**
 * The object that describes a particular configuration
 * of the contents of a view.
 */

public final class ViewConfiguration
{
	private int		m_type;	// One of the CURRENT, LABEL, TIME or PROMOTION constants below
	double			m_value;		// A label ID or promotion state ID, a time, or no value for CURRENT

	// used to look up Label and PromotionState instances through the server
	private int		m_nViewID = -1;
	private int		m_nProjectID = -1;
	private Server	m_server = null;

	// Indicators for the kind of configuration this is.

	static final int CURRENT			= 0;	// Indicates the most recent item state
	static final int LABEL			= 1;
	static final int TIME			= 2;
	static final int PROMOTION	= 3;


	/**
	 * Construct a new ViewConfiguration with the given type, value and view.
	 */
	ViewConfiguration(int type, double value, View view) {
		this(type, value, view.getID());
		m_server = view.getServer();
		m_nProjectID = view.getProject().getID();
	}

	/**
	 * Construct a new ViewConfiguration with the given type and view info.
	 */
	protected ViewConfiguration(int type, double value, int vid) {
		this(type, value);
		this.m_nViewID = vid;
	}

	/**
	 * Construct a new ViewConfiguration with the given type.
	 */
	protected ViewConfiguration(int type, double value){
		m_type = type;
		m_value = value;
	}

	/**
	 * Set the Project ID used when looking up
	 * Labels or PromotionStates.
	 *
	 * @param nProjectID
	 */
	protected void setProjectID(int nProjectID) {
		m_nProjectID = nProjectID;
	}

	/**
	 * Convenience that returns a ViewConfiguration "tip" instance.
	 *
	 * @return A newly created ViewConfiguration "tip" instance.
	 *
	 * @see com.cylavan.View#setConfiguration
	 */
	public static ViewConfiguration createTip() {
		return new ViewConfiguration(CURRENT, 0);
	}

	/**
	 * Convenience that returns a ViewConfiguration from the
	 * given label "Label" instance.
	 *
	 * @param lbl
	 * @return A newly created label based ViewConfiguration instance.
	 *
	 * @see com.cylavan.View#setConfiguration
	 */
	public static ViewConfiguration createFrom(Label lbl) {
		if (lbl == null)
			Assert.nullArgument("Label", "lbl");
		return new ViewConfiguration(LABEL, lbl.getID(), lbl.getView());
	}

	/**
	 * Convenience that returns a ViewConfiguration from the
	 * given DateTime instance.
	 *
	 * @param oleTime
	 * @return A newly created time based ViewConfiguration instance.
	 *
	 * @see com.cylavan.View#setConfiguration
	 */
	public static ViewConfiguration createFrom(DateTime oleTime) {
		if (oleTime == null)
			Assert.nullArgument("DateTime", "oleTime");
		return new ViewConfiguration(TIME, oleTime.toOATime());
	}

	/**
	 * Convenience that returns a ViewConfiguration from the
	 * given PromotionState "PromotionState" instance.
	 *
	 * @param state
	 * @return A newly created promotion state based ViewConfiguration instance.
	 *
	 * @see com.cylavan.View#setConfiguration
	 */
	public static ViewConfiguration createFrom(PromotionState state) {
		if (state == null)
			Assert.nullArgument("PromotionState", "state");
		return new ViewConfiguration(PROMOTION, state.getID(), state.getPromotionModel().getView());
	}

	/**
	 * <p>Returns a constant indicating the type of this ViewConfiguration.</p>
	 *
	 * @return The type of ViewConfiguration, one of
	 * CURRENT, LABEL, TIME or PROMOTION.
	 */
	int getType(){return m_type;}

	/**
	 * Gets whether the ViewConfiguration's parameters
	 * are equal to another ViewConfiguration.
	 *
	 * @param vc The ViewConfiguration to compare with.
	 *
	 * @return true if the two configurations are the same;
	 * false otherwise.
	 */
	public boolean isEqualTo(ViewConfiguration vc) {
		if (vc == null) return false;
		if (this == vc) return true;
		if (isTip() && vc.isTip()) return true;

		if (isLabelBased() && vc.isLabelBased())
			return (m_value == vc.m_value);
		if (isTimeBased() && vc.isTimeBased())
			return (getTime().equals(vc.getTime()));
		if (isPromotionStateBased() && vc.isPromotionStateBased())
			return (m_value == vc.m_value);

		return false;
	}

	/**
	 * See isEqualTo(ViewConfiguration)
	 *
	 * {@inheritDoc}
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof ViewConfiguration)
			return isEqualTo((ViewConfiguration)o);
		return false;
	}

	/**
	 * Gets the label that this configuration
	 * represents, if any.
	 *
	 * @return The label that this configuration
	 * represents, or null if it cannot be found.
	 * @throws IllegalStateException if this configuration is not label based
	 */
	public Label getLabel() {
		if (!isLabelBased())
			throw new IllegalStateException(Res.getString("VIEW_CONFIGURATION_NOT_BY_LABEL"));
		View view=null;
		Project project = m_server.findProject(m_nProjectID);
		if (project != null)
			view = project.findView(m_nViewID);
		return (view != null) ? view.findLabel((int)m_value) : null;
	}

	/**
	 * Gets the promotion state that this configuration
	 * represents, if any.
	 *
	 * @return The promotion state that this configuration
	 * represents, or null if it cannot be found.
	 * @throws IllegalStateException if this configuration is not promotion state based
	 */
	public PromotionState getPromotionState() {
		if (!isPromotionStateBased())
			throw new IllegalStateException(Res.getString("VIEW_CONFIGURATION_NOT_BY_PROMOTION"));
		View view=null;
		Project project = m_server.findProject(m_nProjectID);
		if (project != null)
			view = project.findView(m_nViewID);
		return (view != null) ? view.getPromotionModel().findPromotionState((int)m_value) : null;
	}

	/**
	 * <p>Gets the time, if this ViewConfiguration
	 * is time based.</p>
	 *
	 * @return The time of the view.
	 * @throws IllegalStateException if this configuration is not time based
	 */
	public DateTime getTime() {
		if (!isTimeBased())
			throw new IllegalStateException(Res.getString("VIEW_CONFIGURATION_NOT_BY_TIME"));
		return new DateTime(m_value);
	}

	/**
	 * Gets whether this configuration represents "the tip." The "tip" is
	 * just the current state of the data in the view.
	 *
	 * @return Whether this configuration represents the tip.
	 */
	public boolean isTip(){
		return (m_type == CURRENT);
	}

	/**
	 * Gets whether this configuration represents a label.
	 *
	 * @return Whether this configuration represents a label.
	 */
	public boolean isLabelBased(){
		return (m_type == LABEL);
	}

	/**
	 * Gets whether this configuration represents a time.
	 *
	 * @return Whether this configuration represents a time.
	 */
	public boolean isTimeBased(){
		return (m_type == TIME);
	}

	/**
	 * Determines whether this ViewConfiguration represents a promotion state instance.
	 *
	 * @return true if this configuration instance represents some particular promotion state instance
	 * @see #isTip()
	 * @see #isTimeBased()
	 */
	public boolean isPromotionStateBased(){
		return (m_type == PROMOTION);
	}

	/**
	 * Only tip and time based configurations support deleted items.
	 */
	public boolean supportsDeletedItems() {
		switch(m_type){
			case CURRENT:
			case TIME : return true;
			default: return false;
		}
	}

	/**
	 * Converts this configuration to a string.
	 *
	 * @return This configuration as a string.
	 */
	public String toString(){
		if (m_type == CURRENT)
			return "Current";
		else if (m_type == LABEL)
			return "LabelID: " + Integer.toString((int)m_value);
		else if (m_type == PROMOTION)
			return "PromotionStateID: " + Integer.toString((int)m_value);
		else
			return new DateTime(getTime().toOATime()).toString();
	}

	// =================================
	//	Protocol Binary Stream
	// =================================

	protected void readGuts(Command cd) throws IOException {
		m_type = cd.readInt();
		switch (m_type){
			case CURRENT:
				break;
			case LABEL:
			case PROMOTION:
				m_value = cd.readInt();
				break;
			case TIME:
				m_value = cd.readTime();
				break;
			default:
				Assert.internalError("ViewConfiguration.readGuts(), type=" + m_type);
				break;
		}
	}

	protected void writeGuts(Command cd) throws IOException {
		cd.writeInt(m_type);
		switch (m_type){
			case CURRENT:
				break;
			case LABEL:
				cd.writeInt((int)m_value);
				break;
			case TIME	:
				cd.writeTime(getTime().toOATime());
				break;
			case PROMOTION:
				cd.writeInt((int)m_value);
				break;
			default:
				Assert.internalError("ViewConfiguration.writeGuts(), type=" + m_type);
				break;
		}
	}

	// =================================
	//	Stream serialization (XML)
	// =================================

	protected void saveTo(Writer w) {
		try	{
			w.write(MessageFormat.format("<ViewConfiguration type=\"{0}\" value=\"{1}\" />", Integer.toString(m_type), Double.toString(m_value)));
		} catch (IOException ioe) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, ioe.getMessage(), ioe);
		}
	}

	// =====================================================================
	// override Object methods
	// =====================================================================

    public int hashCode(){
		if( isTip())
			return	1;
		if( isTimeBased())
			return  74 +  getTime().hashCode();
      if( isLabelBased())
			return  111 + (int)m_value;

		if( isPromotionStateBased())
			return  148 + (int)m_value;

      return -1;
    }
}
