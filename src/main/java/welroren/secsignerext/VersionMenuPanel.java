/*
 * Builds the version menu with absolute positions: buildLayout stacks four image buttons down the
 * content panel, records where the stack ends and lays out the area from there, then registers
 * three of the buttons.
 */
package welroren.secsignerext;

/**
 * Panel of the version menu.
 */
public class VersionMenuPanel extends BasePanel {

	private ArrowIcon version1Button;
	private ArrowIcon version2Button;
	private ArrowIcon version3Button;
	private ArrowIcon version4Button;

    protected VersionMenuPanel() {
        super(0, false, false);
    }
    
	@Override
	public void buildLayout() {
		super.buildLayout();
		setLayout(null);
		// The height never drops below 450, so a panel height of 400 gives 206 by 450.
		setSize(206, Math.max(getContext().getPanelHeight(), 450));
		
		MenuLayoutMetrics layout = getContext().getResources().getMenuLayoutMetrics();
		StyleFactory sf = getContext().getResources().getStyleFactory();
		int x = 0;
		int y = 0;
		
		int width = 166;
		int height = layout.getVersion1Height();
		version1Button = sf.createFormat("gfx/n_ver_1_off.gif", null, null, 0, getText(91000051), width, height);
		version1Button.setBounds(x, y, width, height); 
		contentPanel.add(version1Button);
		// Each button starts where the one above ends, so y is the running sum of the heights.
		y += height;

		height = layout.getVersion2Height();
		version2Button = sf.createFormat("gfx/n_ver_2_off.gif", "gfx/n_ver_2_on.gif", null, 1, "1." + getText(91000052), width, height);
		version2Button.setBounds(x, y, width, height); 
		contentPanel.add(version2Button);
		y += height;
		
		height = layout.getVersion3Height();
		version3Button = sf.createFormat("gfx/n_ver_3_off.gif", "gfx/n_ver_3_on.gif", null, 1, "2." + getText(91000053), width, height);
		version3Button.setBounds(x, y, width, height); 
		contentPanel.add(version3Button);	
		y += height;

		height = layout.getVersion4Height();
		version4Button = sf.createFormat("gfx/n_ver_4_off.gif", "gfx/n_ver_4_on.gif", null, 2, "3." + getText(91000054), width, height);
		version4Button.setBounds(x, y, width, height); 
		contentPanel.add(version4Button);		
		y += height;

		// With a panel height of 400, x is 450 - 196 + 10 = 264.
		x = Math.max(getContext().getPanelHeight(), 450) - 196 + 10;
		menuBottom = y;
		layoutArea(x, y, true);
		// The first button is not registered, so indices 0 to 2 refer to the second, third and
		// fourth buttons.
		registerButton(0, version2Button);
		registerButton(1, version3Button);
		registerButton(2, version4Button);
	}
}
