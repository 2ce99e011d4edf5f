<#include "/setup/config.ftlh">
