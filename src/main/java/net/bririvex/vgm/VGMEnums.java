/*
 * Holds the enums for navigation mode and camera projection choice.
 */
package net.bririvex.vgm;

public class VGMEnums
{
	
	public enum ViewMode
	{
		VIEW_MODE_FLYOVER,
		
		VIEW_MODE_WALKTHROUGH,
	};
	
	public enum ProjectionMode
	{
		PROJECTION_MODE_ORTHO,
		
		PROJECTION_MODE_PERSPECTIVE,
	}
}
