package mellano.uams;

/** An object that becomes effective at a given time (epoch milliseconds). */
public interface EffectiveDateOwner {
	public void setEffectiveDate(long effectiveDate);
}
