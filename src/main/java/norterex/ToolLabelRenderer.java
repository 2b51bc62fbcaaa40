/*
 * Fills the tool type column. Diff tools and viewers get a label followed by their executable, and
 * any other tool gets the default-tool label. The diff-tool check comes first, so a tool that
 * reports both kinds is shown as a diff tool. The Object overloads cast each row to ExternalTool
 * and forward to the typed methods.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public final class ToolLabelRenderer extends ToolRenderer {
  private final Composite parent;

  public ToolLabelRenderer( Composite parent ) {
    super( ToolColumnTitles.getTypeTitle( ) );
    this.parent = parent;
  }

  public void renderRow( @NotNull ExternalTool tool, @NotNull CellContent content ) {
    if( tool.isDiffTool( ) ) {
      content.append( TextSegment.create( "Diff tool:", TextKind.label, parent ) );
      content.append( " " );
      appendPath( tool, ( TextBuilder )content );
      return;
    }
    if( tool.isViewer( ) ) {
      content.append( TextSegment.create( "Viewer:", TextKind.label, parent ) );
      content.append( " " );
      appendPath( tool, ( TextBuilder )content );
      return;
    } else {
      TextSegment label = TextSegment.create( ToolStrings.getDefaultToolLabel(), TextKind.label, parent );
      content.append( label );
      return;
    }
  }

  public int compareTools( @NotNull ExternalTool tool1,
                           @NotNull ExternalTool tool2,
                           boolean ascending )
  {
    return 0;
  }

  // shows the executable's file name followed by its directory
  private void appendPath( ExternalTool tool, TextBuilder builder ) {
    String path = tool.getCommand( ).getExecutable( );
    // Without an executable, nothing follows the label.
    if( path == null ) {
      return;
    } else {
      // Taking the later of the two separators handles both slash styles. For "/usr/bin/open" the
      // index is 8, which gives "open (/usr/bin)" with the directory in the auxiliary color.
      int index = Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) );
      // If the only separator is at position 0, or there is none, the path prints unchanged, so
      // "/open" stays "/open".
      if( index > 0 ) {
        builder.append( path.substring( index + 1 ) );
        builder.append( " " );
        builder.append( "(" + path.substring( 0, index ) + ")", new ThemeColor( "table.auxiliary.foregroundDark" ));
      } else {
        builder.append( path );
      }
      return;
    }
  }

  @Override
  public void renderRow( @NotNull Object object, @NotNull CellContent content ) {
    renderRow( ( ( ExternalTool )object ), content );
  }

  @Override
  public int compare( @NotNull Object object1, @NotNull Object object2, boolean ascending ) {
    return compareTools( ( ( ExternalTool )object1 ), ( ( ExternalTool )object2 ), ascending );
  }
}
