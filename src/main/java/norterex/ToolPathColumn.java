/*
 * Supplies the path column text. Diff tools and viewers show their command's argument string, and
 * any other tool, such as the default one, shows null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ToolPathColumn extends ColumnProvider {
  final ExternalToolsPanel owner;

  ToolPathColumn( ExternalToolsPanel owner, String header ) {
    super( header );
    this.owner = owner;
  }

  public String getToolPath( @NotNull ExternalTool tool ) {
    if( !tool.isDiffTool( ) && !tool.isViewer( ) )
      return null;
    return tool.getCommand( ).getArguments( );
  }

  @Override
  public String getValue( @NotNull Object object ) {
    return getToolPath( ( ( ExternalTool )object ) );
  }
}
