package App;

interface Selectable
{
	/**
	 * Position of the implementing element in its list.
	 */
	public abstract int index();
}
