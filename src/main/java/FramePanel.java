/*
 * Draws a rectangular box on an 8-pixel tile grid: a filled interior, four corner tiles and
 * repeated edge tiles. layout turns width and height into the counts of edge tiles between the
 * corners. paint reads those counts, so they must be recomputed whenever the size changes, which
 * the constructor and both setters do.
 */
import javax.microedition.lcdui.Graphics;

public class FramePanel {
   /**
    * Each row is a pair passed to drawFrame; rows 0 to 3 are the top-left, top-right, bottom-left
    * and bottom-right corners, 4 and 6 the top and bottom edges, 5 and 7 the left and right edges.
    */
   private int[][] tiles;
   public int originX;
   public int originY;
   public int width;
   public int height;
   private int fillColor;
   private int columns;
   private int rows;

   public FramePanel(int[][] tiles, int originX, int originY, int width, int height, int fillColor) {
      this.tiles = tiles;
      this.originX = originX;
      this.originY = originY;
      this.width = width;
      this.height = height;
      this.fillColor = fillColor;
      this.layout();
   }

   public final void paint(Graphics graphics, SpriteSet spriteSet) {
      // The fill starts one tile in from the origin and spans only the inner tile counts, so the
      // corners and edges are drawn over its border.
      SpriteSet.fillRect(graphics, this.originX + 8, this.originY + 8, this.columns * 8, this.rows * 8, this.fillColor);
      int x = this.originX;
      int y = this.originY;
      spriteSet.drawFrame(this.tiles[0][0], this.tiles[0][1], graphics, x, y);

      for(int col = 0; col < this.columns; ++col) {
         x = x + 8;
         spriteSet.drawFrame(this.tiles[4][0], this.tiles[4][1], graphics, x, y);
      }

      // The right column is placed from the width, not from the edge count, so with rounded-up
      // counts the last edge tile can sit under this corner.
      int rightX = this.originX + this.width - 8;
      spriteSet.drawFrame(this.tiles[1][0], this.tiles[1][1], graphics, rightX, y);
      x = this.originX;
      int bottomY = this.originY + this.height - 8;

      int i;
      for(i = 0; i < this.columns; ++i) {
         x = x + 8;
         spriteSet.drawFrame(this.tiles[6][0], this.tiles[6][1], graphics, x, bottomY);
      }

      x = this.originX;
      y = this.originY + 8;

      for(i = 0; i < this.rows; ++i) {
         spriteSet.drawFrame(this.tiles[5][0], this.tiles[5][1], graphics, x, y);
         y += 8;
      }

      x = this.originX + this.width - 8;
      y = this.originY + 8;

      for(i = 0; i < this.rows; ++i) {
         spriteSet.drawFrame(this.tiles[7][0], this.tiles[7][1], graphics, x, y);
         y += 8;
      }

      x = this.originX;
      y = this.originY + this.height - 8;
      spriteSet.drawFrame(this.tiles[2][0], this.tiles[2][1], graphics, x, y);
      x = this.originX + this.width - 8;
      spriteSet.drawFrame(this.tiles[3][0], this.tiles[3][1], graphics, x, y);
   }

   /**
    * Writing the public width or height fields directly skips layout and leaves the tile counts
    * stale; these setters keep them in step.
    */
   public final void setWidth(int width) {
      this.width = width;
      this.layout();
   }

   public final void setHeight(int height) {
      this.height = height;
      this.layout();
   }

   // number of 8px tiles between the corners, rounded up
   private void layout() {
      // Width 40 gives 24 / 8 = 3 columns; width 42 leaves a remainder and gives 4. Below 16 the
      // truncating division still yields 1, for example width 10 gives -6 / 8 = 0 plus 1.
      if ((this.width - 16) % 8 == 0) {
         this.columns = (this.width - 16) / 8;
      } else {
         this.columns = (this.width - 16) / 8 + 1;
      }

      if ((this.height - 16) % 8 == 0) {
         this.rows = (this.height - 16) / 8;
      } else {
         this.rows = (this.height - 16) / 8 + 1;
      }

   }
}
