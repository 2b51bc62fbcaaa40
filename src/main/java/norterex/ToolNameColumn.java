/*
 * Supplies the name column text, taken straight from each tool's name. The Object overload casts
 * each row to ExternalTool.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ToolNameColumn extends ColumnProvider {
  final ExternalToolsPanel owner;

  ToolNameColumn( ExternalToolsPanel owner, String header ) {
    super( header );
    this.owner = owner;
  }

  public String getToolName( @NotNull ExternalTool tool ) {
    return tool.getName( );
  }

  @Override
  public String getValue( @NotNull Object object ) {
    return getToolName( ( ( ExternalTool )object ) );
  }
}
