/*
 * Writes reStructuredText documentation for the default configuration nodes into
 * MarketPlaceDocs/source/config under the plugin data folder. It writes one page per node, plus an
 * index.rst that holds the title headings and a summary table. loadElements reads
 * ConfigManager.getDefaultNodes() and writes each node page as it goes, while adding that node's
 * row to a RestructuredTable. The table is rendered into the index only after every row is in.
 * getType and humanize turn a node's default value into the text for the Type and Default columns.
 */
package xyz.obvodex.marketplace.configuration.docs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;

public class DocsBuilder {

    /**
     * Heading texts for the index and the table header; each title's length also sets how long its
     * overline and underline are.
     */
    private String title = "Configuration";
    private String defaultConfig = "Default Configuration";
    private String tableS = "Table";
    private String nameH = "Configuration Node";
    private String typeH = "Type";
    private String defH = "Default";
    private String helpH = "Help";

    public void loadElements() {
        List<ConfigManager.DefaultNode> nodes = ConfigManager.getDefaultNodes();
        System.out.println(nodes.size() + " default nodes!");
        StringBuffer buffer = new StringBuffer();
        // repeat writes n copies plus a newline, so for "Configuration" (13 characters) the title
        // sits between two lines of 13 "=" signs, matching lengths as RST section titles need.
        repeat(title.length(), "=", buffer);
        buffer.append(title + "\n");
        repeat(title.length(), "=", buffer);
        buffer.append("\n");
        repeat(defaultConfig.length(), "~", buffer);
        buffer.append(defaultConfig + "\n");
        repeat(defaultConfig.length(), "~", buffer);
        buffer.append("\n");
        repeat(tableS.length(), "~", buffer);
        buffer.append(tableS + "\n");
        repeat(tableS.length(), "~", buffer);
        buffer.append("\n\n");
        // Capacity is one header row plus one row per node; every row passed to addRow must have
        // these 4 cells.
        RestructuredTable table = new RestructuredTable(nodes.size() + 1, 4);
        table.addRow(nameH, typeH, defH, helpH);
        // Files
        File folder = new File(MarketPlace.getInstance().getDataFolder().getAbsolutePath() + "/MarketPlaceDocs/source/config");
        // Creates MarketPlaceDocs/source/config with any missing parent folder. A failed write
        // below is only printed.
        folder.mkdirs();
        for (ConfigManager.DefaultNode node : nodes) {
            List<String> row = new ArrayList<>();
            String type = getType(node.value);
            // An unsupported value type is only logged; the node is still documented with type
            // "unknown".
            if (type == "unknown") {
                System.out.println("Cannot get type of " + node.key);
            }
            StringBuffer content = new StringBuffer();
            repeat(node.key.length(), "=", content);
            content.append(node.key + "\n");
            repeat(node.key.length(), "=", content);
            content.append("\n");
            // Zero help lines give a placeholder, several become a bullet list, and exactly one is
            // written as a plain paragraph.
            if (node.comment.length == 0) {
                content.append("No help available\n\n");
            } else {
                if (node.comment.length > 1) {
                    for (String s : node.comment) {
                        content.append("- " + s + "\n");
                    }
                    content.append("\n");
                } else {
                    content.append(node.comment[0] + "\n\n");
                }
            }
            String typeTemp = "Type: " + type;
            content.append(typeTemp + "\n");
            repeat(typeTemp.length(), "~", content);
            String defaultT = "Default: ";
            // A String[] default is listed as bullets under a "Default:" heading; any other value
            // is shown inline in bold, e.g. 5 gives "Default: **5**" underlined with 14 tildes.
            if (node.value instanceof String[]) {
                content.append(defaultT + "\n");
                repeat(defaultT.length(), "~", content);
                content.append("\n");
                for (String s : (String[]) node.value) {
                    content.append("- " + s + "\n");
                }
            } else {
                String tmp = defaultT + "**" + node.value + "**";
                content.append(tmp + "\n");
                repeat(tmp.length(), "~", content);
            }
            // The page is named after the node key, so the :doc: reference added to the row below
            // links to it; a failed write skips only this page.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(folder.getAbsolutePath() + "/" + node.key + ".rst"))) {
                writer.write(content.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            row.add(":doc:`" + node.key + "`");
            row.add(type);
            row.add(humanize(node.value));
            // The help cell shows a single help line in full, points to the node page for several,
            // and says "No info!" for none.
            if (node.comment.length == 1) {
                row.add(node.comment[0]);
            } else {
                if (node.comment.length > 1) {
                    row.add("Click on the node name to see more into");
                } else {
                    row.add("No info!");
                }
            }
            table.addRow(row.toArray(new String[row.size()]));
        }
        // Rendering happens after the loop because each column's width depends on the widest cell
        // across all rows.
        table.build(buffer);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(folder.getAbsolutePath() + "/index.rst"))) {
            writer.write(buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always ends with a newline, so n of 0 still adds an empty line.
     */
    private void repeat(int n, String s, StringBuffer buffer) {
        for (int i = 0; i < n; i++) {
            buffer.append(s);
        }
        buffer.append("\n");
    }

    /**
     * Lists are too long for a table cell, so they get a pointer to the node page; other values
     * use toString, which throws on a null value.
     */
    private String humanize(Object o) {
        if (o instanceof String[]) {
            return "This is a list, click on the name to see it";
        }
        return o.toString();
    }

    /**
     * Checked in this order; any other class, e.g. Long or Float, yields "unknown".
     */
    private String getType(Object o) {
        if (o instanceof String[]) {
            return "String list";
        }
        if (o instanceof Integer) {
            return "Integer";
        }
        if (o instanceof Double) {
            return "Decimal/Double";
        }
        if (o instanceof Boolean) {
            return "Boolean (true or false)";
        }
        if (o instanceof String) {
            return "String";
        }
        return "unknown";
    }
}
