@echo off
echo vsim %*
