<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/table">
    <table>
      <tr><xsl:for-each select="thead/th"><th><xsl:value-of select="."/></th></xsl:for-each></tr>
      <xsl:for-each select="tbody/tr">
        <tr><xsl:for-each select="td"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
