/*
 * Builds a modal dialog that lists, for each CPU key of the results map, its display name followed
 * by its messages on separate lines, as one HTML ordered list in a read-only text pane inside a
 * scroll pane, with an OK button that disposes the dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import com.renlalio.comm.data.ProjectLink;

/**
 * A dialog window listing the result messages of a task for each CPU
 */
public class ResultsDialog extends JDialog
{
	public ResultsDialog(Window parent, String taskName, Map<ProjectLink, List<String>> results)
	{
		super(parent);
		setModal(true);
		setTitle(taskName + " Results");
		setIconImage(Toolkit.getDefaultToolkit().getImage(ResultsDialog.class.getResource("/apps/images/16x16.gif")));

        JComponent content = (JComponent)getContentPane();
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
        JTextPane textBox = new JTextPane();
        textBox.setEditable(false);
        textBox.setContentType("text/html");
        // With an empty map no HTML is set, so the dialog opens with a blank pane.
        if(!results.isEmpty())
        {
        	StringBuilder buf = new StringBuilder("<html><ol style=\"font-family:tahoma;font-size:11pt;margin-top:0;margin-left:15pt\">");
        	// Entries appear in the map's iteration order, so a LinkedHashMap, as transferProject
        	// passes, keeps the order in which CPUs were added.
        	results.keySet().forEach(cpu ->
        	{
        		buf.append("<li>" + cpu.getDisplayName() + ":<br>" + results.get(cpu).stream().collect(Collectors.joining("<br>")) + "</li>");
        	});
            buf.append("</ol></html>");
            textBox.setText(buf.toString());
        }
        JPanel pnlText = new JPanel(new BorderLayout());
        pnlText.add(textBox);
        JScrollPane scpTextBox = new JScrollPane(pnlText);
        scpTextBox.setPreferredSize(new Dimension(600, 300));
        content.add(scpTextBox, BorderLayout.CENTER);

        JPanel pnlSouth = new JPanel();
		content.add(pnlSouth, BorderLayout.SOUTH);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(event -> dispose());
		okButton.setActionCommand("OK");
		pnlSouth.add(okButton);
		// Enter closes the dialog through the OK button.
		getRootPane().setDefaultButton(okButton);

		// Packing first gives the dialog its final size, so the placement relative to the parent
		// uses that size.
		pack();
		setLocationRelativeTo(parent);
	}
}
