/*
 * Keeps the ordered list of external tools stored under the "fileComparators" setting and picks
 * the tools that apply to a file. The constructor either loads the stored list or, when none is
 * stored yet, builds and saves a starting one. setTools replaces the list and writes it back.
 * findTools filters by file name in list order and falls back to a separate default tool, so
 * getTool always has an entry to return.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExternalToolRegistry {

  private final List tools;
  private final ExternalTool defaultTool;
  private final SettingValue fileComparatorsSetting;


  protected ExternalToolRegistry(@NotNull SettingsSource settingSource) {
    this.tools = new ArrayList( );
    this.defaultTool = new ExternalTool( );

    // Presence is tested before getSettingValue is called, so the choice between creating and
    // loading depends only on whether an entry already existed.
    boolean needInit = settingSource.find( "fileComparators" ) == null;
    fileComparatorsSetting = settingSource.getSettingValue( "fileComparators" );

    if( needInit ) {
      // no stored tools yet: create the initial list
      List list = new ArrayList( );

      if( Platform.isMac( ) ) {
        // on macOS, open image files with the default viewer
        ExternalTool tool = new ExternalTool( );
        tool.setFilePatterns( "*.gif, *.png, *.jpg" );
        tool.markAsViewer( );
        tool.getCommand( ).setExecutable( "/usr/bin/open" );
        tool.getCommand( ).setArguments( ExternalTool.DEFAULT_COMMAND.getArguments( ) );
        list.add( tool );
      }

      // A plain tool always closes the starting list, after the macOS image viewer when that is
      // present.
      list.add( new ExternalTool( ) );

      setTools( list );
    } else {
      tools.addAll( fileComparatorsSetting.readList( setting -> ExternalTool.load( setting ) ) );
    }
  }

  @NotNull
  public List getTools( ) {
    return Collections.unmodifiableList( tools );
  }

  public void setTools( @NotNull List list ) {
    CollectionUtil.replace( this.tools, list );
    if( fileComparatorsSetting != null ) {
      fileComparatorsSetting.writeList( list, ( tool, settings ) -> ((ExternalTool)tool).save( settings ) );
    }
  }

  @NotNull
  public ExternalTool getTool( @NotNull String path ) {
    return (ExternalTool)CollectionUtil.getFirst( findTools( path ) );
  }

  @NotNull
  public List findTools( @NotNull String path ) {
    final String fileName = PathUtil.getFileName( path );
    List list = new ArrayList( tools.size( ) );
    for( Iterator iterator = tools.iterator( ); iterator.hasNext( ); ) {
      ExternalTool tool = (ExternalTool)iterator.next( );
      if( tool.matches( fileName ) ) {
        list.add( tool );
      }
    }

    // fall back to the default tool if no tool matches
    if( list.isEmpty( ) ) {
      list.add( defaultTool );
    }

    return list;
  }
}
